/*
 * Shows a single picture given by URL. onCreate starts a plain thread that downloads and decodes
 * it, then posts the bitmap back to the UI thread. A null result from load is the only failure
 * signal: the tip then shows an error instead of disappearing.
 */
package com.evvalia.oa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 看图：后台线程下载地址上的图片并显示；失败时在提示里说明。
 */
public class ImageViewerActivity extends AppCompatActivity {

    /**
     * onCreate reads the "url" extra; a null url fails inside load and shows the failure tip.
     */
    public static Intent intent(Context context, String url) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    private ImageView imageView;
    private TextView loadTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        imageView = findViewById(R.id.imageView);
        loadTip = findViewById(R.id.loadTip);
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        String url = getIntent().getStringExtra("url");
        loadTip.setText("加载中…");
        new Thread(() -> {
            Bitmap bitmap = load(url);
            runOnUiThread(() -> {
                // The thread is not cancelled when the screen closes, so its result is dropped
                // once the activity is destroyed.
                if (isDestroyed()) return;
                if (bitmap == null) {
                    loadTip.setText("图片加载失败");
                    return;
                }
                imageView.setImageBitmap(bitmap);
                loadTip.setVisibility(View.GONE);
            });
        }).start();
    }

    /** The picture at url, or null when it can't be fetched or decoded. */
    private static Bitmap load(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws and ends as null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                // decodeStream returns null for data that isn't an image, which the caller treats
                // like a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }
}
