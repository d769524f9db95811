/*
 * Shows a statistics dashboard: one chip per time range, a request to "stats.summary" for the
 * selected range, and views built from the reply. onViewCreated finds the three containers, adds
 * the chips, marks the selected one, then calls load. Chip clicks and the reply check in load
 * share the range field. bind rebuilds the four KPI tiles and the bar chart from scratch on every
 * successful reply. Network callbacks are posted to the main thread and dropped once the fragment
 * is detached.
 */
package com.evvalia.oa.ui.biz;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 数据看板 */
public class StatsFragment extends Fragment {
    /**
     * Static and shared by every instance; replies are posted through it so view work runs on the
     * UI thread, whichever thread ApiClient calls back on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Range key sent to the server. It starts as "week" and is replaced from a chip's tag on
     * click.
     */
    private String range = "week";
    /**
     * Set in onViewCreated; chip, highlight and bind all assume these are assigned before they
     * run.
     */
    private LinearLayout rangeRow;
    private LinearLayout kpiGrid;
    private LinearLayout linesCard;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        rangeRow = v.findViewById(R.id.statsRangeRow);
        kpiGrid = v.findViewById(R.id.statsKpiGrid);
        linesCard = v.findViewById(R.id.statsLines);
        // Each pair is {request value, label}: the value becomes the chip's tag and the label its
        // text.
        String[][] opts = {{"week", "近7天"}, {"month", "本月"}, {"last_month", "上月"}, {"all", "全部"}};
        for (String[] o : opts) rangeRow.addView(chip(o[1], o[0]));
        // Runs after every chip exists, so the initial "week" chip is marked before the first
        // request goes out.
        highlight();
        load();
    }

    /**
     * Builds one range chip; its tag carries the range key that the click handler and highlight
     * read back.
     */
    private TextView chip(String label, String value) {
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // This 8 is raw pixels, unlike the dp-converted padding below.
        lp.setMargins(0, 0, 8, 0);
        tv.setLayoutParams(lp);
        tv.setText(label);
        tv.setTag(value);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        tv.setTextSize(12);
        // Changing range re-highlights at once and reloads. The old tiles and bars stay on screen
        // until the new response is bound; a late reply for an earlier range is not bound.
        tv.setOnClickListener(v -> {
            range = String.valueOf(v.getTag());
            highlight();
            load();
        });
        return tv;
    }

    /**
     * Casts every child of rangeRow to TextView, so the row must hold only chips. Only the chip
     * whose tag string equals range gets the "on" background and card-colored text.
     */
    private void highlight() {
        for (int i = 0; i < rangeRow.getChildCount(); i++) {
            TextView c = (TextView) rangeRow.getChildAt(i);
            boolean sel = range.equals(String.valueOf(c.getTag()));
            c.setBackgroundResource(sel ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            c.setTextColor(sel ? ContextCompat.getColor(requireContext(), R.color.oa_card)
                    : ContextCompat.getColor(requireContext(), R.color.oa_text));
        }
    }

    private void load() {
        // init is called again on each load with the current context, before posting.
        ApiClient.init(requireContext());
        try {
            JSONObject b = new JSONObject();
            // Snapshot of the range at request time, compared with the live field when the reply
            // arrives.
            final String asked = range;
            b.put("range", range);
            ApiClient.post("stats.summary", b, new ApiClient.Listener() {
                @Override public void onOk(JSONObject r) {
                    // isAdded is checked first because requireContext throws once the fragment is
                    // detached.
                    MAIN.post(() -> { if (!isAdded() || !asked.equals(range)) return; bind(r); });
                }
                @Override public void onErr(String msg, int code) {
                    // Errors are toasted whatever range is current; only success replies are
                    // checked against the range snapshot.
                    MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) {
            // Reached if building the body or starting the post throws. load is only called from
            // onViewCreated and chip clicks, both on the UI thread, so the toast is shown
            // directly.
            Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void bind(JSONObject r) {
        // Both containers are emptied so a rebind replaces the views instead of appending to them.
        kpiGrid.removeAllViews();
        linesCard.removeAllViews();
        // A missing count reads as 0.
        int total = r.optInt("total", 0);
        int pending = r.optInt("pending", 0);
        int processing = r.optInt("processing", 0);
        int done = r.optInt("done", 0);

        // Two rows of two weighted tiles: total and done on top, processing and pending below.
        LinearLayout row1 = new LinearLayout(requireContext());
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.addView(kpi("报单总数", total));
        row1.addView(kpi("已完工", done));
        LinearLayout row2 = new LinearLayout(requireContext());
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setPadding(0, dp(8), 0, 0);
        row2.addView(kpi("进行中", processing));
        row2.addView(kpi("待派单", pending));
        kpiGrid.addView(row1);
        kpiGrid.addView(row2);

        TextView h = new TextView(requireContext());
        h.setText("状态分布");
        h.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        h.setTextSize(15);
        h.setTypeface(h.getTypeface(), android.graphics.Typeface.BOLD);
        linesCard.addView(h);

        // The largest of the four counts scales every bar, floored at 1. Example: total 10,
        // pending 3 gives max 10, so the pending bar gets pct 0.3. If all counts are 0, max is 1
        // and every bar is empty.
        int max = Math.max(1, Math.max(total, Math.max(pending, Math.max(processing, done))));
        linesCard.addView(barRow("待派单", pending, max, 0xFFE8A54B));
        linesCard.addView(barRow("进行中", processing, max, 0xFF4A90D9));
        linesCard.addView(barRow("已完工", done, max, 0xFF3D9A6A));
        linesCard.addView(barRow("全部报单", total, max, 0xFF5A5A58));

        JSONArray lines = r.optJSONArray("lines");
        // The "说明" heading is added only when there is at least one note line.
        if (lines != null && lines.length() > 0) {
            TextView ln = new TextView(requireContext());
            ln.setText("说明");
            ln.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
            ln.setTextSize(13);
            ln.setTypeface(ln.getTypeface(), android.graphics.Typeface.BOLD);
            ln.setPadding(0, dp(12), 0, 0);
            linesCard.addView(ln);
            for (int i = 0; i < lines.length(); i++) {
                TextView t = new TextView(requireContext());
                t.setText(lines.optString(i));
                t.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
                t.setTextSize(13);
                t.setPadding(0, dp(6), 0, 0);
                linesCard.addView(t);
            }
        }
    }

    /**
     * One labelled bar: a text row with the label on the left and the number on the right, then an
     * 8dp gray track holding a colored fill.
     */
    private View barRow(String label, int value, int max, int color) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, 0);
        LinearLayout top = new LinearLayout(requireContext());
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView l = new TextView(requireContext());
        l.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        l.setText(label);
        l.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        l.setTextSize(13);
        TextView v = new TextView(requireContext());
        v.setText(String.valueOf(value));
        v.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        v.setTextSize(13);
        top.addView(l);
        top.addView(v);
        row.addView(top);
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(dp(4));
        track.setColor(0xFFE6E6E4);
        FrameLayout t = new FrameLayout(requireContext());
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        tlp.topMargin = dp(6);
        t.setLayoutParams(tlp);
        t.setBackground(track);
        View fill = new View(requireContext());
        // The fill width is pct × 280 raw pixels, with a floor of dp(8) for non-zero values.
        // Example at density 2: value 3 of max 10 gives round(84.0) = 84 px, while 1 of 100 gives
        // 3 px, which is raised to 16.
        float pct = max <= 0 ? 0f : (float) value / (float) max;
        // non-zero values get at least a small visible bar
        int wPx = Math.max(value > 0 ? dp(8) : 0, Math.round(pct * 280f));
        fill.setLayoutParams(new FrameLayout.LayoutParams(wPx, ViewGroup.LayoutParams.MATCH_PARENT));
        GradientDrawable fg = new GradientDrawable();
        fg.setCornerRadius(dp(4));
        fg.setColor(color);
        fill.setBackground(fg);
        t.addView(fill);
        row.addView(t);
        return row;
    }

    private View kpi(String label, int value) {
        // Inflated against kpiGrid but not attached. The layout params are then replaced with
        // weight 1 so the two tiles in a row split its width equally.
        View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_metric, kpiGrid, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(4), 0, dp(4), 0);
        item.setLayoutParams(lp);
        ((TextView) item.findViewById(R.id.metricValue)).setText(String.valueOf(value));
        ((TextView) item.findViewById(R.id.metricLabel)).setText(label);
        return item;
    }

    /**
     * Converts dp to pixels by rounding. Example: at density 2.625, dp(12) = round(31.5) = 32.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
