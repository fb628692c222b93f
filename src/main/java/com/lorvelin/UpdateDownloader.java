/*
 * Fetches an update package over HTTPS into the app's private update directory and hands back the
 * finished file only when it parses as a package with a higher version code than the installed
 * app. `download` first reuses an earlier finished package, then decides whether the `.part` file
 * may be resumed by reading the recorded source. It sends Range and If-Range, checks the response
 * code and Content-Range, and streams bytes into the partial file while reporting progress. It
 * then checks the length, renames the file into place and verifies the version. The three files in
 * the directory and the `cancelled` flag are the state shared between calls.
 */
package com.lorvelin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resumable downloader for update packages.
 *
 * Bytes are written into a .part file as they arrive, and a later download continues from wherever that
 * file stands with a range request. A transfer that ends short of the length the server declared is
 * discarded. The finished file is moved into place under its final name and then checked to be a newer
 * version of this app; if it is not, it is deleted.
 */
public class UpdateDownloader {
  private static final String DOWNLOAD_DIRECTORY = "update";
  private static final String PARTIAL_FILE = "tamanu.apk.part";
  private static final String PARTIAL_SOURCE_FILE = "tamanu.apk.part.source";
  private static final String COMPLETE_FILE = "tamanu.apk";
  /**
   * 64 KiB, which is 65536 bytes, so progress is reported at most once per chunk of that size.
   */
  private static final int BUFFER_SIZE = 64 * 1024;
  /**
   * Both timeouts apply to the HEAD request in `declaredSize` and to the GET in `download`; the
   * read timeout bounds each blocking read, not the whole transfer.
   */
  private static final int CONNECT_TIMEOUT_MS = 30_000;
  private static final int READ_TIMEOUT_MS = 60_000;

  public interface ProgressListener {
    /**
     * `total` is -1 when the server gave no length.
     */
    void onProgress(long downloaded, long total);
  }

  /**
   * Lets callers tell an address with no package (404 or 410), or a file that is not a newer
   * version, apart from other I/O failures.
   */
  public static class PackageUnavailableException extends IOException {
    PackageUnavailableException(int responseCode) {
      super("Update server has no package at this address (" + responseCode + ")");
    }

    PackageUnavailableException(String message) {
      super(message);
    }
  }

  public static class TruncatedDownloadException extends IOException {
    TruncatedDownloadException(long received, long declared) {
      super("Download finished at " + received + " bytes, server declared " + declared);
    }
  }

  private final Context context;
  /**
   * Atomic so a `cancel` from another thread is seen by the read loop in `download`.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean(false);

  public UpdateDownloader(Context context) {
    this.context = context;
  }

  /**
   * Every file accessor goes through here, so the directory is created on first use under the
   * app's files directory.
   */
  private File directory() {
    File directory = new File(context.getFilesDir(), DOWNLOAD_DIRECTORY);
    if (!directory.exists()) {
      directory.mkdirs();
    }
    return directory;
  }

  /** The file an unfinished transfer appends its bytes to. */
  public File partialFile() {
    return new File(directory(), PARTIAL_FILE);
  }

  public File completeFile() {
    return new File(directory(), COMPLETE_FILE);
  }

  /**
   * Remembers which address the partial file is a piece of and the validator that address served it
   * with, so a resume is only offered back to the same address and the same version of the package.
   */
  private File partialSourceFile() {
    return new File(directory(), PARTIAL_SOURCE_FILE);
  }

  private void recordPartialSource(String url, String validator) throws IOException {
    // Two lines: the address, then the validator or an empty line; an empty second line makes
    // `resumableValidator` refuse to resume.
    String body = url + "\n" + (validator == null ? "" : validator);
    Files.write(partialSourceFile().toPath(), body.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The value to send in If-Range, so the server answers with the whole package when it has replaced the
   * one this partial belongs to. Null when there is no recorded source, the recording belongs to another
   * address, or no validator was recorded.
   */
  private String resumableValidator(String url) {
    File source = partialSourceFile();
    if (!source.exists()) {
      return null;
    }

    try {
      List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
      // For a body of "url\n" with no validator, `readAllLines` yields one line, so this test
      // fails and null is returned, just as for a different address.
      if (lines.size() >= 2 && url.equals(lines.get(0)) && !lines.get(1).isEmpty()) {
        return lines.get(1);
      }
    } catch (IOException ignored) {
      // An unreadable recording is treated as no recording; the transfer then restarts from zero.
    }

    return null;
  }

  /** A strong ETag if the server sent one, otherwise the Last-Modified header. */
  private static String validatorOf(HttpURLConnection connection) {
    String etag = connection.getHeaderField("ETag");
    // A weak ETag, one starting with "W/", cannot serve as an If-Range validator, so Last-Modified
    // is used instead.
    if (etag != null && !etag.startsWith("W/")) {
      return etag;
    }
    return connection.getHeaderField("Last-Modified");
  }

  /** Size of the finished package if there is one, otherwise of the partial file, otherwise zero. */
  public long downloadedBytes() {
    File complete = completeFile();
    // A finished package takes precedence; the partial file is only measured when no finished one
    // exists.
    if (complete.exists()) {
      return complete.length();
    }

    File partial = partialFile();
    return partial.exists() ? partial.length() : 0;
  }

  /** Whether the finished package still represents a newer version than the one installed. */
  public boolean hasInstallableDownload() {
    File complete = completeFile();
    if (!complete.exists()) {
      return false;
    }

    if (isInstallableUpdate(complete)) {
      return true;
    }

    // An old or unreadable package is not kept around
    complete.delete();
    return false;
  }

  /**
   * True only if the file can be read as a package and its version code is higher than that of the
   * installed app.
   */
  private boolean isInstallableUpdate(File file) {
    PackageManager packageManager = context.getPackageManager();
    // Null when the file cannot be parsed as a package, for example a truncated or wrong file.
    PackageInfo update = packageManager.getPackageArchiveInfo(file.getPath(), 0);
    if (update == null) {
      return false;
    }

    try {
      PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), 0);
      // Strictly greater: a package with the same version code as the installed app, say 42
      // against 42, is not installable.
      return update.getLongVersionCode() > installed.getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private static URL secureUrl(String url) throws IOException {
    URL parsed = new URL(url);
    // Only https is accepted, whatever the case of the scheme; an http address throws before any
    // connection opens.
    if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
      throw new IOException("Refusing to download the update over an unencrypted connection");
    }
    return parsed;
  }

  /** The package size the server declares, from a HEAD request. */
  public long declaredSize(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) secureUrl(url).openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setRequestMethod("HEAD");

    try {
      connection.connect();
      int responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw new IOException("Update server responded " + responseCode);
      }
      // -1 when the server sent no Content-Length.
      return connection.getContentLengthLong();
    } finally {
      connection.disconnect();
    }
  }

  public void cancel() {
    cancelled.set(true);
  }

  /** Deletes the partial file, its recorded source and the finished package. */
  public void clear() {
    partialFile().delete();
    partialSourceFile().delete();
    completeFile().delete();
  }

  /**
   * Downloads the package into the app's update directory, resuming a partial file when the server
   * still serves the same package. Returns the completed file only when it is a newer version of this app.
   */
  public File download(String url, ProgressListener listener) throws IOException {
    // Reset at the start of every run, so a `cancel` made before `download` is called has no
    // effect on it.
    cancelled.set(false);

    if (hasInstallableDownload()) {
      // Already downloaded by an earlier run
      File existing = completeFile();
      listener.onProgress(existing.length(), existing.length());
      return existing;
    }

    File partial = partialFile();
    // Only resume when it is known which address and version the partial file came from
    String ifRange = resumableValidator(url);
    // A 1000-byte partial with a recorded validator for this address gives `existing` = 1000;
    // without one it gives 0, and the stale partial is deleted below.
    long existing = partial.exists() && ifRange != null ? partial.length() : 0;
    if (existing == 0) {
      partial.delete();
    }

    HttpURLConnection connection = (HttpURLConnection) secureUrl(url).openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);

    if (existing > 0) {
      connection.setRequestProperty("Range", "bytes=" + existing + "-");
      // If the package has changed under the same address the server answers 200 with the whole new
      // package rather than 206 with the tail of the old one
      connection.setRequestProperty("If-Range", ifRange);
    }

    try {
      connection.connect();

      int responseCode = connection.getResponseCode();
      // 206 means the server honoured the range and If-Range; a 200 means it is sending the whole
      // package.
      boolean resumed = responseCode == HttpURLConnection.HTTP_PARTIAL;

      // No package is served at this address; reported separately from other server failures
      if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_GONE) {
        throw new PackageUnavailableException(responseCode);
      }

      if (!resumed && responseCode != HttpURLConnection.HTTP_OK) {
        throw new IOException("Update server responded " + responseCode);
      }

      if (resumed) {
        // Make sure the server resumed from exactly where we left off; anything else corrupts the file
        String contentRange = connection.getHeaderField("Content-Range");
        // With `existing` = 1000 this accepts "bytes 1000-4999/5000" and rejects a range starting
        // anywhere else.
        String prefix = "bytes " + existing + "-";
        if (contentRange == null || !contentRange.startsWith(prefix)) {
          partial.delete();
          throw new IOException("Update server resumed from the wrong place: " + contentRange);
        }
      } else {
        // A full 200 body replaces whatever partial was there, including one the server declined
        // to resume.
        partial.delete();
        // Recorded before the first byte lands so an interrupted transfer can later be resumed
        recordPartialSource(url, validatorOf(connection));
        existing = 0;
      }

      long declared = connection.getContentLengthLong();
      // On a resume Content-Length covers only the remaining tail: 4000 remaining plus 1000 on
      // disk gives a total of 5000.
      long total = declared >= 0 ? declared + existing : -1;

      try (InputStream in = connection.getInputStream()) {
        // Appends when resuming and truncates otherwise.
        try (FileOutputStream out = new FileOutputStream(partial, existing > 0)) {
          byte[] buffer = new byte[BUFFER_SIZE];
          long downloaded = existing;
          listener.onProgress(downloaded, total);

          while (true) {
            int read = in.read(buffer);
            if (read == -1) {
              break;
            }
            // Checked after each read returns, so a blocked read holds up cancellation until data
            // arrives or the read timeout passes. The bytes already written stay in the partial
            // file with its recorded source, so a later call can resume from there.
            if (cancelled.get()) {
              throw new IOException("Download cancelled");
            }

            out.write(buffer, 0, read);
            downloaded += read;
            listener.onProgress(downloaded, total);
          }

          // Make sure the bytes are on disk before the file is renamed
          out.getFD().sync();
          existing = downloaded;
        }
      }

      // Skipped when the length is unknown; then only the package check below guards against an
      // incomplete file.
      if (total > 0 && existing != total) {
        // A truncated package cannot be installed; start over on the next attempt
        partial.delete();
        throw new TruncatedDownloadException(existing, total);
      }

      File complete = completeFile();
      // Any older finished file is removed first so the rename never meets an existing target.
      complete.delete();
      if (!partial.renameTo(complete)) {
        throw new IOException("Could not move the downloaded package into place");
      }
      // The recording is no longer needed once its partial file is gone
      partialSourceFile().delete();

      // The source recording has already been deleted, so a rejected package leaves nothing to
      // resume and the next attempt starts from zero.
      if (!isInstallableUpdate(complete)) {
        complete.delete();
        throw new PackageUnavailableException("Update server sent something other than a newer package");
      }

      return complete;
    } finally {
      // Runs on every path, including the cancellation and validation exceptions thrown above.
      connection.disconnect();
    }
  }
}
