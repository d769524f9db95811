/*
 * Both directions go through ApiClient.post. Export decodes the file carried in the answer, writes
 * it to the cache's exports folder and opens a share chooser. Import reads the picked file to
 * Base64 on a new thread and posts it with the caller's head fields.
 */
package com.evvalia.oa.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.evvalia.oa.net.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 文件导出（分享）与导入。导出接口的 data 带回文件：{filename, mime, content_base64}（文本也可给 content）；
 * 导入把所选文件以 file_base64 + filename 附在请求里，data.count 为导入条数（可无）。
 */
public final class MapFileIo {
    private MapFileIo() {
    }

    /** The outcome; msg is a text to show, never null. It may arrive on any thread. */
    public interface Done {
        void done(boolean ok, String msg);
    }

    /** Posts the export action, writes the file it answers with into the cache and offers it through a share chooser. */
    public static void exportAndShare(Context ctx, String action, JSONObject params, Done cb) {
        ApiClient.post(action, params, new ApiClient.Listener() {
            @Override
            public void onOk(JSONObject data) {
                try {
                    // getName keeps only the last path part, so a filename holding folders still
                    // lands inside the exports folder; a missing one becomes export.dat.
                    String name = new File(data.optString("filename", "export.dat")).getName();
                    byte[] bytes;
                    if (data.has("content_base64")) {
                        // Invalid Base64 throws here and ends in the generic 导出失败 message.
                        bytes = Base64.decode(data.optString("content_base64"), Base64.DEFAULT);
                    } else if (data.has("content")) {
                        bytes = data.optString("content").getBytes(StandardCharsets.UTF_8);
                    } else {
                        cb.done(false, "导出内容为空");
                        return;
                    }
                    File dir = new File(ctx.getCacheDir(), "exports");
                    if (!dir.exists()) dir.mkdirs();
                    // An export with the same name overwrites the earlier file.
                    File f = new File(dir, name);
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(bytes);
                    }
                    // getUriForFile needs a FileProvider declared under this authority whose paths
                    // cover the cache exports folder; otherwise it throws and the export is
                    // reported as failed.
                    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(data.optString("mime", "application/octet-stream"));
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(send, "分享 " + f.getName());
                    // Starting an activity from a context that is not an Activity needs a new
                    // task.
                    if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                    // Success is reported as soon as the chooser is started, not once the user has
                    // shared.
                    cb.done(true, "已导出 " + f.getName());
                } catch (Exception e) {
                    cb.done(false, "导出失败");
                }
            }

            @Override
            public void onErr(String msg, int code) {
                cb.done(false, msg);
            }
        });
    }

    /** Reads the picked file off the main thread and posts it with the head fields as file_base64 and filename. */
    public static void importFile(Context ctx, String action, JSONObject head, Uri uri, String name, Done cb) {
        new Thread(() -> {
            String b64 = MediaEncode.fileBase64(ctx, uri);
            if (b64 == null) {
                cb.done(false, "读取文件失败");
                return;
            }
            try {
                // The head is copied through its text, so the caller's object does not get the
                // file fields.
                JSONObject body = new JSONObject(head.toString());
                body.put("file_base64", b64);
                body.put("filename", name);
                ApiClient.post(action, body, new ApiClient.Listener() {
                    @Override
                    public void onOk(JSONObject data) {
                        // count defaults to -1, so an answer without it gives the plain message;
                        // count 12 gives 导入完成（12 条）.
                        int n = data.optInt("count", -1);
                        cb.done(true, n >= 0 ? "导入完成（" + n + " 条）" : "导入完成");
                    }

                    @Override
                    public void onErr(String msg, int code) {
                        cb.done(false, msg);
                    }
                });
            } catch (Exception e) {
                cb.done(false, "导入失败");
            }
        }).start();
    }
}
