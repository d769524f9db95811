/*
 * Lays its visible children left to right in rows, starting a new row when the next child plus the
 * horizontal gap would pass the inner width. onMeasure and onLayout apply the same wrap rule, so
 * the rows that are measured are the rows that get placed. Both skip GONE children, which take no
 * gap.
 */
package com.evvalia.oa.ui.biz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** 自动折行的横排容器：子视图从左到右排列，放不下时换行。 */
public class WordWrapLayout extends ViewGroup {
    private int horizontalGap;
    private int verticalGap;

    public WordWrapLayout(Context context) {
        super(context);
    }

    public WordWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Space between two children on a line, and between two lines, in px. */
    public void setGaps(int horizontalGapPx, int verticalGapPx) {
        horizontalGap = horizontalGapPx;
        verticalGap = verticalGapPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width means there is no limit, so every child stays on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A child wider than the row on its own still goes on it, because a break only happens
            // once the row already holds something. Example with inner width 100, gap 8 and widths
            // 40, 40, 30: the row is 40, then 88, then 126 > 100, so the 30 moves to a second row.
            if (lineWidth > 0 && lineWidth + horizontalGap + w > maxWidth) {
                height += lineHeight + verticalGap;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? horizontalGap : 0) + w;
            lineHeight = Math.max(lineHeight, h);
            widest = Math.max(widest, lineWidth);
        }
        // The last row's height is added here, with no vertical gap after it.
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wraps against the width actually given, which resolveSize may have cut below the
        // measured one.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + horizontalGap + w > maxWidth) {
                y += lineHeight + verticalGap;
                x = 0;
                lineHeight = 0;
            }
            if (x > 0) x += horizontalGap;
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
