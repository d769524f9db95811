/*
 * Installs a process-wide uncaught-exception handler that writes the crashing thread's name and
 * stack trace to crash/last.txt under the app's files dir, replacing any earlier file. It then
 * passes the error on to the handler that was set before it. install may be called more than once:
 * every call updates the shared directory, and only the first sets the handler.
 */
package com.evvalia.oa;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** 未捕获异常写入 filesDir/crash/last.txt，再交给原来的处理器。 */
public final class CrashCatcher {
    /**
     * Volatile because the handler reads it on whichever thread crashed, while install writes it
     * from another.
     */
    private static volatile File crashDir;
    private static boolean installed;

    private CrashCatcher() {
    }

    /**
     * The handler is set once per process; a later call only moves the target directory to the
     * given context's files dir.
     */
    public static void install(Context context) {
        crashDir = new File(context.getFilesDir(), "crash");
        if (installed) return;
        installed = true;
        // The earlier handler is kept so that the system's own crash handling still runs after the
        // file is written.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Any failure while writing is swallowed, so it can neither replace the original error
            // nor stop the chain.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println(new Date() + " v0.5.24 (68) thread " + thread.getName());
                error.printStackTrace(pw);
                pw.flush();
                File dir = crashDir;
                dir.mkdirs();
                // The stream does not append, so each crash overwrites the last one.
                try (FileOutputStream out = new FileOutputStream(new File(dir, "last.txt"))) {
                    out.write(sw.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {
            }
            // With no earlier handler, the crash is only written to the file.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }
}
