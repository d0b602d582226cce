/*
 * Saves a native log capture as a raw file plus a JSON metadata file. closeAndSave disposes the
 * sink, reads the log data it left in the directory, writes those bytes to the output file, and
 * records their size and SHA-256 hash and whether the marker strings appear. The result map is
 * kept, so later calls return it without writing again.
 */
package com.briviza.lowlatencytest.session;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.CallSessionFileRotatingLogSink;

public final class NativeDiagnosticFileLog {
  /**
   * 64 * 1024 * 1024 = 67,108,864 bytes, reported as budgetBytes in the metadata.
   */
  public static final int BUDGET_BYTES = 64 * 1024 * 1024;
  private CallSessionFileRotatingLogSink sink;
  private File directory, output, metadata;
  private String marker;
  private long startedNs;
  private Map<String, Object> result;

  private NativeDiagnosticFileLog(Context context, String marker) throws IOException {
    throw new IllegalStateException("REF13 requires a DEBUG experiment");
  }

  public static NativeDiagnosticFileLog start(Context context, String marker) throws IOException {
    return new NativeDiagnosticFileLog(context.getApplicationContext(), marker);
  }

  /**
   * Builds the fields shared by all metadata, in insertion order; it reads directory and output,
   * so both must be set.
   */
  private Map<String, Object> base() {
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("directory", directory.getAbsolutePath());
    values.put("file", output.getName());
    values.put("budgetBytes", BUDGET_BYTES);
    values.put("startedMonoNs", startedNs);
    values.put("sinkSeverity", "LS_WARNING");
    values.put("debugLogSeverity", "LS_WARNING");
    values.put("injectedLogger", false);
    values.put("freshDirectory", true);
    return values;
  }

  public Map<String, Object> closeAndSave() throws IOException {
    // A second call returns the saved map rather than disposing the sink again.
    if (result != null) return result;
    // The sink is disposed before getLogData reads the directory, the order that
    // sinkDisposedBeforeRead records.
    sink.dispose();
    sink = null;
    byte[] bytes = CallSessionFileRotatingLogSink.getLogData(directory.getAbsolutePath());
    // A null read counts as empty, which gives status FAILED_EMPTY.
    if (bytes == null) bytes = new byte[0];
    // CREATE_NEW throws if the output file already exists, so an earlier capture is never
    // overwritten and result stays null.
    Files.write(output.toPath(), bytes, StandardOpenOption.CREATE_NEW);
    // The UTF-8 text is used only for the marker searches; bytes that are not valid UTF-8 are
    // replaced and do not throw.
    String text = new String(bytes, StandardCharsets.UTF_8);
    Map<String, Object> values = base();
    values.put("status", bytes.length == 0 ? "FAILED_EMPTY" : "RAW_CAPTURE_SAVED");
    values.put("bytes", bytes.length);
    values.put("sha256", sha256(bytes));
    values.put("closedMonoNs", System.nanoTime());
    values.put("sinkDisposedBeforeRead", true);
    values.put("startupMarkerObserved", text.contains(marker));
    values.put("ref13EndSeen", text.contains("BRIVIZA_REF13_END dump="));
    values.put("ref13CompletionSeen", text.contains("BRIVIZA_REF13_COMPLETION dump="));
    values.put("integrityVerdict", "Pending independent ordinal/checksum/completion verifier");
    Files.write(metadata.toPath(), new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8));
    // The map is saved only after both files are written.
    result = values;
    return values;
  }

  private static String sha256(byte[] data) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
        // Masking gives 0..255, so each byte prints as two hex digits (-1 becomes "ff"); 32 digest
        // bytes give 64 characters.
        b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
      }
      return b.toString();
    } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }
}
