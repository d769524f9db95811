/*
 * Checks a remote JSON version manifest on a background thread and compares it with the installed
 * version code. When an update is needed, it shows an update dialog on the main thread that can
 * lead to downloading an APK into app storage, checking its signers against the installed app and
 * handing it to the system installer. Three static flags (dialog open, download running, forced
 * update pending) are shared across calls and combined by isBlockingNavigation. Worker threads do
 * the network and file work and post UI changes through one main-looper Handler, which re-checks
 * that the activity is alive. An optional continuation runs when the check ends without an update
 * flow taking over, and is withheld for forced updates.
 */
package com.evvalia.oa;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 全局前台更新检查与安装包下载。
 */
public final class AppUpdater {

    /** 版本清单地址 */
    public static final String VERSION_URL = System.getProperty("evvalia.version.url",
            "https://gd.vendor.example/web/downloads/version-v2.json");

    /**
     * Minimum gap between automatic checks. With 20 000 ms, an automatic call 5 s after the
     * previous check is skipped, while manual calls ignore the gap.
     */
    private static final long CHECK_DEBOUNCE_MS = 20 * 1000L;
    /**
     * Handler on the main looper. Worker threads post every dialog, toast and view change here, so
     * UI objects are only touched on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set while the update dialog is open. The compareAndSet in showUpdateDialog keeps a second
     * dialog from being built.
     */
    private static final AtomicBoolean dialogShowing = new AtomicBoolean(false);
    /**
     * Set while an APK download runs. It is cleared on completion, on failure, and when the
     * unknown-sources settings screen is opened instead.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Set for a forced update and left set after its dialog closes. It is cleared only when a
     * check finds nothing, a step fails, or the user cancels a non-forced flow.
     */
    private static final AtomicBoolean forceBlocking = new AtomicBoolean(false);

    /**
     * Start time of the last check, manual checks included. It is volatile so the worker and UI
     * threads see the same value.
     */
    private static volatile long lastCheckAt = 0L;

    private AppUpdater() {}

    /**
     * True while any of the three flags is set, so callers can hold back navigation until the
     * update flow ends or is abandoned.
     */
    public static boolean isBlockingNavigation() {
        return forceBlocking.get() || dialogShowing.get() || downloading.get();
    }

    /**
     * Automatic check with no continuation, subject to the debounce.
     */
    public static void check(AppCompatActivity activity) {
        check(activity, false, null);
    }

    /**
     * Passing manual as true skips the debounce and turns on result toasts.
     */
    public static void check(AppCompatActivity activity, boolean manual) {
        check(activity, manual, null);
    }

    /**
     * @param onContinue 无更新、检查失败、更新对话框无法显示，或非强制更新时用户关闭对话框后执行。
     */
    public static void check(AppCompatActivity activity, boolean manual, Runnable onContinue) {
        // A dead activity ends the check at once, but the continuation still runs so the caller's
        // flow goes on.
        if (!alive(activity)) {
            runSafe(onContinue);
            return;
        }
        long now = System.currentTimeMillis();
        // Within the debounce window no request is made. The continuation runs only when nothing
        // is blocking, so an open dialog or pending forced update keeps the caller waiting.
        if (!manual && now - lastCheckAt < CHECK_DEBOUNCE_MS) {
            if (!isBlockingNavigation()) {
                runSafe(onContinue);
            }
            return;
        }
        // The time is recorded before the request, so a check that later fails still counts toward
        // the debounce.
        lastCheckAt = now;
        new Thread(() -> {
            try {
                // The timestamp query parameter makes each request URL unique, so a cached copy of
                // an older manifest is not served.
                JSONObject json = fetchJson(VERSION_URL + "?t=" + System.currentTimeMillis());
                // Missing fields fall back to defaults: version codes 0, empty name and URL, force
                // false.
                int remote = json.optInt("versionCode", 0);
                String name = json.optString("versionName", "");
                String apkUrl = json.optString("apkUrl", "");
                String message = json.optString("message", "发现新版本，建议立即更新。");
                boolean force = json.optBoolean("force", false);
                int minVc = json.optInt("minVersionCode", 0);
                int local = currentVersionCode(activity);

                // A manifest without an APK URL or a positive version code is treated as "no
                // update" and also clears any forced flag left from before.
                if (apkUrl.isEmpty() || remote <= 0) {
                    forceBlocking.set(false);
                    MAIN.post(() -> {
                        if (manual && alive(activity)) {
                            Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                        runSafe(onContinue);
                    });
                    return;
                }
                // The URL must pass the https host allowlist; otherwise the check ends as if there
                // were no update, with a toast only on manual checks.
                if (!isAllowedApkUrl(apkUrl)) {
                    forceBlocking.set(false);
                    MAIN.post(() -> {
                        if (manual && alive(activity)) {
                            Toast.makeText(activity, "更新地址无效，已拦截", Toast.LENGTH_SHORT).show();
                        }
                        runSafe(onContinue);
                    });
                    return;
                }
                // An update is needed when the remote code is higher, or when a positive minimum
                // is above the local code. For example, local 40, remote 40 and minimum 42 still
                // needs an update.
                boolean needUpdate = local < remote || (minVc > 0 && local < minVc);
                if (!needUpdate) {
                    forceBlocking.set(false);
                    MAIN.post(() -> {
                        if (manual && alive(activity)) {
                            Toast.makeText(activity, "已是最新版本 0.5.24", Toast.LENGTH_SHORT).show();
                        }
                        runSafe(onContinue);
                    });
                    return;
                }
                // The forced flag is set on the worker thread before posting, so
                // isBlockingNavigation turns true before the dialog appears.
                boolean forced = force || (minVc > 0 && local < minVc);
                if (forced) {
                    forceBlocking.set(true);
                }
                // With name "1.2" and code 45 the label reads "1.2（45）"; with an empty name it
                // reads "v45".
                String versionText = name.isEmpty() ? "v" + remote : name + "（" + remote + "）";
                MAIN.post(() -> {
                    // If the activity died meanwhile, a non-forced check lets the caller continue.
                    // A forced one returns with forceBlocking still set.
                    if (!alive(activity)) {
                        if (!forced) {
                            runSafe(onContinue);
                        }
                        return;
                    }
                    // showUpdateDialog also returns true when a dialog is already open, so the
                    // continuation is not run here a second time.
                    boolean shown = showUpdateDialog(activity, "发现新版本", versionText, message, apkUrl, forced, onContinue);
                    // If the dialog cannot be shown, the block is released and the caller
                    // continues. For forced updates, the user is first told to install through a
                    // browser.
                    if (!shown) {
                        forceBlocking.set(false);
                        if (forced) {
                            Toast.makeText(activity, "请用浏览器打开下载页安装最新版", Toast.LENGTH_LONG).show();
                        }
                        runSafe(onContinue);
                    }
                });
            } catch (Exception e) {
                // Any network, JSON or package error ends like "no update": the block is released
                // and the continuation runs on the main thread.
                forceBlocking.set(false);
                MAIN.post(() -> {
                    if (manual && alive(activity)) {
                        Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    runSafe(onContinue);
                });
            }
        }, "AppUpdater").start();
    }

    /**
     * Runs the continuation if there is one and swallows anything it throws, so a throwing
     * callback cannot break the updater's UI posts.
     */
    private static void runSafe(Runnable onContinue) {
        if (onContinue == null) return;
        try {
            onContinue.run();
        } catch (Throwable ignored) {
        }
    }

    /**
     * An activity is usable only when it is non-null, not finishing and not destroyed. Each UI
     * step checks this first.
     */
    private static boolean alive(AppCompatActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * On P and later the long version code is cast to int, keeping its low 32 bits. An unknown
     * package gives 0, so any positive remote code counts as newer.
     */
    private static int currentVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Accepts only https URLs whose lowercased host is one of three fixed hosts. A malformed URL
     * or missing host gives false.
     */
    private static boolean isAllowedApkUrl(String apkUrl) {
        if (apkUrl == null || apkUrl.isEmpty()) return false;
        try {
            URL u = new URL(apkUrl);
            if (!"https".equalsIgnoreCase(u.getProtocol())) return false;
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            return "gd.vendor.example".equals(host)
                    || "www.vendor.example".equals(host)
                    || "c0s.vendor.example".equals(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when at least one signer of the downloaded archive equals one signer of the installed
     * app. Missing package info, empty signer lists or any thrown error give false, which blocks
     * installation.
     */
    private static boolean apkSignaturesMatch(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            final int flags;
            // P and later request signing certificates; older releases use the deprecated
            // signatures flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                @SuppressWarnings("deprecation")
                int legacy = PackageManager.GET_SIGNATURES;
                flags = legacy;
            }
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), flags);
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (installed == null || archive == null) return false;
            Signature[] a = signaturesOf(installed);
            Signature[] b = signaturesOf(archive);
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Any single matching pair is enough; null entries in the archive list are skipped.
            for (Signature sb : b) {
                for (Signature sa : a) {
                    if (sb != null && sb.equals(sa)) return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Picks the signer list in this order: with several signers, the APK content signers;
     * otherwise the certificate history. Below P, or without signingInfo, it returns the legacy
     * signatures array.
     */
    @SuppressWarnings("deprecation")
    private static Signature[] signaturesOf(PackageInfo pi) {
        if (pi == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            if (pi.signingInfo.hasMultipleSigners()) {
                return pi.signingInfo.getApkContentsSigners();
            }
            return pi.signingInfo.getSigningCertificateHistory();
        }
        return pi.signatures;
    }

    /**
     * Plain GET with 8 s connect and read timeouts. An error status makes getInputStream throw,
     * which the caller treats as a failed check.
     */
    private static JSONObject fetchJson(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setUseCaches(false);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators. JSON allows no raw newlines inside strings, so
            // dropping them only removes whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String raw = sb.toString();
            // 去掉 UTF-8 BOM
            if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') {
                raw = raw.substring(1);
            }
            // Text that is not a JSON object throws here and surfaces as a failed check.
            return new JSONObject(raw);
        } finally {
            // Disconnects even when reading or parsing throws.
            conn.disconnect();
        }
    }

    /** @param onContinue 非强制更新时，对话框关闭且未点「立即更新」则执行；强制更新不执行 */
    private static boolean showUpdateDialog(AppCompatActivity activity, String title, String versionText,
                                            String message, String apkUrl, boolean forced, Runnable onContinue) {
        // Returns false only when the activity is gone or building the dialog throws; the caller
        // then releases blocking and continues.
        if (!alive(activity)) return false;
        // If a dialog is already open, success is reported without building another; the open
        // dialog drives the flow.
        if (!dialogShowing.compareAndSet(false, true)) {
            return true;
        }
        // A one-element array lets the click lambdas change the value the dismiss listener reads.
        // It starts false for forced updates, so they never run the continuation.
        boolean[] allowOnContinue = { !forced };

        try {
            View root = LayoutInflater.from(activity).inflate(R.layout.dialog_update_available, null);
            TextView tvTitle = root.findViewById(R.id.updateTitle);
            TextView tvVersion = root.findViewById(R.id.updateVersion);
            TextView tvMessage = root.findViewById(R.id.updateMessage);
            TextView btnNow = root.findViewById(R.id.btnUpdateNow);
            TextView btnLater = root.findViewById(R.id.btnUpdateLater);
            tvTitle.setText(title);
            tvVersion.setText(versionText);
            tvMessage.setText(message);
            // Forced updates hide the later button, leaving updating as the only way out.
            if (forced) {
                btnLater.setVisibility(View.GONE);
            }

            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            // A non-forced dialog can be closed with back or an outside touch. That goes through
            // the dismiss listener with the continuation still allowed, just like pressing later.
            dialog.setCancelable(!forced);
            dialog.setCanceledOnTouchOutside(!forced);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog is 86% of screen width; on a 1080 px screen, 1080 × 0.86 = 928.8
                // rounds to 929 px.
                int w = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
                dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (forced) {
                // Returning true for the back key swallows it on forced dialogs; other keys pass
                // through.
                dialog.setOnKeyListener((dialogIface, keyCode, event) ->
                        keyCode == KeyEvent.KEYCODE_BACK);
            }

            // Runs however the dialog closes, including after update now. It clears the dialog
            // flag, releases blocking only for non-forced updates, and continues only when the
            // user did not choose to update.
            dialog.setOnDismissListener(d -> {
                dialogShowing.set(false);
                if (!forced) {
                    forceBlocking.set(false);
                }
                if (allowOnContinue[0] && !forced) {
                    runSafe(onContinue);
                }
            });

            btnNow.setOnClickListener(v -> {
                // Cleared before dismiss so the dismiss listener skips the continuation; the
                // dialog flag is cleared here as well.
                allowOnContinue[0] = false;
                dialogShowing.set(false);
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
                // The download sets its own flag, which keeps isBlockingNavigation true after the
                // dialog flag is cleared.
                startForegroundDownload(activity, apkUrl, forced);
            });

            btnLater.setOnClickListener(v -> {
                // Keeps the continuation allowed; the dismiss listener then runs it.
                allowOnContinue[0] = true;
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
            });

            dialog.show();
            return true;
        } catch (Throwable t) {
            dialogShowing.set(false);
            forceBlocking.set(false);
            return false;
        }
    }

    /**
     * Checks the URL and install permission, shows a progress dialog that cannot be cancelled, and
     * downloads on a worker thread. Retry from the failure dialog re-enters here.
     */
    private static void startForegroundDownload(AppCompatActivity activity, String apkUrl, boolean forced) {
        if (!alive(activity)) {
            downloading.set(false);
            return;
        }
        // The allowlist is checked at every entry, retries included; on failure the forced block
        // is released.
        if (!isAllowedApkUrl(apkUrl)) {
            Toast.makeText(activity, "更新地址无效，已拦截", Toast.LENGTH_LONG).show();
            forceBlocking.set(false);
            return;
        }
        // Only one download runs at a time; a second tap just shows a toast.
        if (!downloading.compareAndSet(false, true)) {
            Toast.makeText(activity, "正在下载中…", Toast.LENGTH_SHORT).show();
            return;
        }
        if (forced) {
            forceBlocking.set(true);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later, without permission to install unknown apps, the download flag is
                // reset and the app's settings page is opened. The user must then start the update
                // again.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    downloading.set(false);
                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(i);
                    Toast.makeText(activity, "请允许安装未知应用后，再点更新", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
            downloading.set(false);
            Toast.makeText(activity, "无法检查安装权限", Toast.LENGTH_SHORT).show();
            return;
        }

        View dv = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null);
        ProgressBar progressBar = dv.findViewById(R.id.updateProgress);
        TextView percent = dv.findViewById(R.id.updatePercent);
        TextView status = dv.findViewById(R.id.updateStatus);
        // The bar stays indeterminate until a content length is known.
        progressBar.setIndeterminate(true);
        percent.setText("0%");
        status.setText("正在连接…");

        final Dialog progressDialog;
        try {
            progressDialog = new Dialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(dv);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int w = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
                progressDialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The back key is swallowed, so the progress dialog cannot be closed during the
            // download.
            progressDialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
            progressDialog.show();
        } catch (Throwable t) {
            downloading.set(false);
            Toast.makeText(activity, "无法显示下载进度，请用浏览器安装", Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Throwable ignored) {
            }
            return;
        }

        // Uses the app-specific external downloads directory, or internal cache storage when that
        // is unavailable.
        File cacheDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (cacheDir == null) cacheDir = activity.getCacheDir();
        File out = new File(cacheDir, "evvalia-oa-v2-update.apk");
        // Removes any earlier download under the same fixed file name before starting.
        if (out.exists()) out.delete();

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                // HttpURLConnection follows redirects only within one protocol, so a 3xx that
                // still arrives here is followed once by hand below.
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "EvvaliaOAv2/0.5.24");
                conn.connect();
                int code = conn.getResponseCode();
                // Only one manual hop is made; a second 3xx fails at the 200 check with the status
                // code in the message.
                if (code / 100 == 3) {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null || loc.isEmpty()) throw new IllegalStateException("下载重定向失败");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(loc).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.connect();
                    code = conn.getResponseCode();
                }
                // Any status other than 200, including 206, aborts with an exception whose message
                // shows the code.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("下载失败 HTTP " + code);
                }
                // The length is -1 when unknown; the bar then stays indeterminate and only the
                // byte count is shown.
                long total = conn.getContentLengthLong();
                MAIN.post(() -> {
                    if (!alive(activity)) return;
                    if (total > 0) {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                    }
                    status.setText("正在下载…");
                });

                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[16 * 1024];
                    long downloaded = 0L;
                    int n;
                    int lastPct = -1;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        downloaded += n;
                        if (total > 0) {
                            // Example: 5 242 880 of 20 971 520 bytes gives 25. The value is capped
                            // at 100 in case the body exceeds the declared length, and a post is
                            // made only when the percent changes, so there are at most 101 posts.
                            int pct = (int) Math.min(100, downloaded * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                // Copied into a final local because the posted lambda can only
                                // capture effectively final variables.
                                long finalDownloaded = downloaded;
                                MAIN.post(() -> {
                                    if (!alive(activity)) return;
                                    progressBar.setProgress(pct);
                                    percent.setText(pct + "%");
                                    status.setText(formatSize(finalDownloaded) + " / " + formatSize(total));
                                });
                            }
                        } else {
                            // Without a known length, every chunk read (up to 16 KB) posts a new
                            // byte count.
                            long finalDownloaded = downloaded;
                            MAIN.post(() -> {
                                if (!alive(activity)) return;
                                percent.setText(formatSize(finalDownloaded));
                            });
                        }
                    }
                    fos.flush();
                }

                // The download flag is cleared on the main thread even when the activity has died,
                // so later calls are not blocked.
                MAIN.post(() -> {
                    downloading.set(false);
                    if (!alive(activity)) return;
                    try {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(100);
                        percent.setText("100%");
                        status.setText("下载完成，准备安装…");
                        progressDialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    // For forced updates forceBlocking stays set here, so navigation stays blocked
                    // while the installer takes over.
                    installApk(activity, out, apkUrl);
                });
            } catch (Exception e) {
                // On failure, a dialog offers retry, browser download and cancel or exit, showing
                // the exception message or a generic one.
                MAIN.post(() -> {
                    downloading.set(false);
                    if (!alive(activity)) return;
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    String msg = e.getMessage() != null ? e.getMessage() : "下载失败";
                    try {
                        new AlertDialog.Builder(activity)
                                .setTitle("更新失败")
                                .setMessage(msg + "\n也可浏览器打开下载页安装。")
                                .setPositiveButton("重试", (d, w) -> startForegroundDownload(activity, apkUrl, forced))
                                .setNeutralButton("浏览器下载", (d, w) -> {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                                    } catch (Throwable ignored) {
                                    }
                                })
                                .setNegativeButton(forced ? "退出" : "取消", (d, w) -> {
                                    // Exit on a forced update closes every activity in the task;
                                    // cancel on a non-forced one releases the block.
                                    if (forced) {
                                        try {
                                            activity.finishAffinity();
                                        } catch (Throwable ignored) {
                                        }
                                    } else {
                                        forceBlocking.set(false);
                                    }
                                })
                                .setCancelable(!forced)
                                .show();
                    } catch (Throwable ignored) {
                        // If even the failure dialog cannot be shown, the block is released so the
                        // app is not left stuck.
                        forceBlocking.set(false);
                    }
                });
            } finally {
                // Disconnects whichever connection is current; the first one was already
                // disconnected when a redirect was followed.
                if (conn != null) conn.disconnect();
            }
        }, "AppUpdaterDownload").start();
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB" and 5 242 880 gives "5.0 MB". String.format uses
     * the default locale, so the decimal separator can differ.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * A missing file, or one under 1000 bytes, is treated as a failed download before any
     * signature check.
     */
    private static void installApk(AppCompatActivity activity, File apk, String apkUrl) {
        if (!apk.exists() || apk.length() < 1000) {
            Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // 仅安装与当前应用签名一致的安装包
        if (!apkSignaturesMatch(activity, apk)) {
            // A package whose signers do not match is deleted and the forced block released, so
            // the user is not held on an update that cannot be installed.
            apk.delete();
            Toast.makeText(activity, "安装包签名校验失败，已取消安装", Toast.LENGTH_LONG).show();
            forceBlocking.set(false);
            return;
        }
        try {
            // Opens the system installer through a FileProvider content URI with authority
            // packageName + ".fileprovider", granting the installer temporary read access.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception e) {
            // If the installer cannot be opened, the download URL is opened in another app
            // instead, but only while it still passes the allowlist.
            if (!isAllowedApkUrl(apkUrl)) {
                Toast.makeText(activity, "无法打开安装界面", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception e2) {
                Toast.makeText(activity, "无法打开安装界面，请用浏览器下载安装", Toast.LENGTH_LONG).show();
            }
        }
    }
}
