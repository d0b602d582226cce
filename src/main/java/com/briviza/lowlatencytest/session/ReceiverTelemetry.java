/*
 * Appends events as JSON lines to receiver-telemetry/<name>.jsonl under the app's files directory,
 * doing all file work on one background thread. The constructor queues the open task first, and
 * because the single thread runs tasks in order, writes always follow it. Any open, write or queue
 * failure sets a flag that silently drops every later event. close stops new tasks; already queued
 * ones still run before the file is closed.
 */
package com.briviza.lowlatencytest.session;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ReceiverTelemetry implements AutoCloseable {
    /**
     * There is one worker and at most 64 pending tasks. When the queue is full, or after shutdown,
     * execute throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64)) {
        // Runs after the last queued task, so the file is closed only once every pending write has
        // finished.
        @Override protected void terminated() {
            if (file != null) {
                try { file.close(); } catch (IOException e) { Log.w("BriviZaTelemetry", "Close failed", e); }
            }
        }
    };
    /**
     * file is touched only on the worker thread. failed is volatile because callers read it on
     * their own threads.
     */
    private BufferedWriter file; private volatile boolean failed;

    ReceiverTelemetry(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "receiver-telemetry");
        writer.execute(() -> {
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create telemetry directory");
                File jsonl = new File(dir, fileName + ".jsonl");
                file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsonl), StandardCharsets.UTF_8));
                Log.i("BriviZaTelemetry", "FILE " + jsonl.getAbsolutePath());
            } catch (IOException e) { failed = true; Log.w("BriviZaTelemetry", "Recording unavailable", e); }
        });
    }

    /**
     * The map is turned into JSON only when the task runs, so any caller changes made before then
     * appear in the written line.
     */
    void write(Map<String, Object> event) {
        if (failed || writer.isShutdown()) return;
        try {
            writer.execute(() -> {
                // Skips the write when opening failed, in which case file was never assigned.
                if (failed) return;
                // Flushing after each line keeps the file current even if the process ends before
                // close.
                try { file.write(new JSONObject(event).toString()); file.newLine(); file.flush(); }
                catch (IOException | RuntimeException e) { failed = true; Log.w("BriviZaTelemetry", "Recording failed", e); }
            });
        } catch (RejectedExecutionException e) { failed = true; Log.w("BriviZaTelemetry", "Telemetry queue overflow; recording incomplete", e); }
    }

    /**
     * Calling close again does nothing.
     */
    @Override public void close() { if (!writer.isShutdown()) writer.shutdown(); }
}
