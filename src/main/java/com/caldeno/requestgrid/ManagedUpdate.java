/*
 * Polls the update server for a release manifest, downloads a newer APK into a PackageInstaller
 * session while hashing it, asks the server to authorize the install, and then commits the session
 * with a broadcast PendingIntent for the result. The origin comes from the worker's websocket URL.
 * Work runs on one scheduled thread: start() queues a cleanup of leftover sessions and then a
 * check every 15 seconds. A verified APK is kept between checks in stagedSession and
 * stagedRelease. The "grid-update" preferences keep target, sha256, session, result and attemptAt
 * across restarts; they drive status(), the install timeout and the retry throttle. stop() sets
 * closed, cancels HTTP calls and queues a final discard before the executor shuts down.
 */
package com.caldeno.requestgrid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

import org.json.JSONObject;

// Pull-based app updates for Device Owner workers: the release manifest is
// fetched, the APK is downloaded by SHA-256 and verified, and only then is the
// package installer session committed.
final class ManagedUpdate {
  /**
   * Action of the intent that InstallResultReceiver receives when a committed session reports its
   * outcome.
   */
  static final String RESULT = "com.caldeno.requestgrid.INSTALL_RESULT";
  /**
   * Largest APK size a manifest may declare: 64 MiB, or 67,108,864 bytes.
   */
  private static final long MAX_BYTES = 64L * 1024 * 1024;
  /**
   * 120,000 ms. A committed session older than this is abandoned by check() and recorded as
   * failed.
   */
  private static final long INSTALL_TIMEOUT_MS = 2 * 60 * 1000;
  /**
   * 900,000 ms (15 minutes). A release with the same sha256 is not attempted again until this much
   * time has passed since attemptAt.
   */
  private static final long RETRY_MS = 15 * 60 * 1000;

  private final Context context;
  private final HttpUrl origin;
  private final String nodeId, token;
  private final OkHttpClient http;
  private final PackageInstaller installer;
  private final SharedPreferences state;
  /**
   * The startup cleanup, every check() and stop()'s final discard all run on this one thread, so
   * staging work never overlaps.
   */
  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor();
  private ScheduledFuture<?> poll;
  /**
   * Volatile because status() reads it from other threads while check() writes it.
   */
  private volatile String phase = "idle";
  private Release stagedRelease;
  /**
   * -1 means that no installer session is staged.
   */
  private int stagedSession = -1;
  private volatile boolean closed;

  ManagedUpdate(Context context, String url, String nodeId, String token,
      OkHttpClient http) {
    this.context = context.getApplicationContext();
    origin = HttpUrl.get(url.replaceFirst("^wss:", "https:")
        .replaceFirst("^ws:", "http:"));
    this.nodeId = nodeId;
    this.token = token;
    // The client gets its own Dispatcher, so stop()'s cancelAll() affects only update calls.
    // Redirects are off, so the bearer token is sent only to the origin. Any ping interval copied
    // from the passed client is disabled.
    this.http = http.newBuilder().dispatcher(new Dispatcher())
        .followRedirects(false).followSslRedirects(false)
        .pingInterval(0, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS).build();
    installer = context.getPackageManager().getPackageInstaller();
    state = preferences(context);
  }

  /**
   * Static, so the same update state can be opened without an instance.
   */
  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("grid-update", Context.MODE_PRIVATE);
  }

  synchronized void start() {
    // Does nothing if the object is stopped or polling has already begun, so repeated calls are
    // harmless.
    if (closed || poll != null) return;
    // This is queued before the first check. It abandons every session of this app except the one
    // recorded as an install in progress, which removes sessions left by earlier runs.
    executor.execute(() -> {
      int keep = state.getInt("session", -1);
      for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
        if (session.getSessionId() != keep) abandon(session.getSessionId());
      }
    });
    // The first check runs after 2 s. Each later check starts 15 s after the previous one ends, so
    // checks never overlap.
    poll = executor.scheduleWithFixedDelay(this::check, 2, 15, TimeUnit.SECONDS);
  }

  /**
   * A non-idle phase wins. Otherwise, "updated" is returned when the recorded target is installed;
   * for example, target 42 with VERSION_CODE 42 gives "updated". In all other cases the last
   * recorded result is returned, or "idle" if none is recorded.
   */
  String status() {
    if (!"idle".equals(phase)) return phase;
    if (state.getInt("target", 0) > 0 && state.getInt("target", 0) <= BuildConfig.VERSION_CODE) {
      // A recorded target at or below this build's version has been installed.
      return "updated";
    }
    return state.getString("result", "idle");
  }

  /**
   * Every call carries the bearer token and node id, and the given path replaces the origin's
   * path.
   */
  private Request.Builder request(String path) {
    return new Request.Builder()
        .url(origin.newBuilder().encodedPath(path).build())
        .header("Authorization", "Bearer " + token)
        .header("X-Node-Id", nodeId);
  }

  /**
   * Returns null on a 404, on a manifest without "release", or on a version that is not newer. Any
   * other failure throws.
   */
  private Release offered() throws Exception {
    try (Response response = http.newCall(request("/worker-update/release")
        .build()).execute()) {
      if (response.code() == 404) return null;
      ResponseBody body = response.body();
      // request(8193) is true when at least 8193 bytes can be buffered, so any manifest over 8192
      // bytes is rejected before it is parsed.
      if (!response.isSuccessful() || body == null
          || body.source().request(8193)) {
        throw new IOException("Update manifest unavailable");
      }
      JSONObject wrapper = new JSONObject(body.string())
          .optJSONObject("release");
      if (wrapper == null) return null;
      Release release = new Release(wrapper.getInt("versionCode"),
          wrapper.getString("sha256"), wrapper.getLong("bytes"));
      // The hash must be 64 lowercase hex characters, the same form that stage() compares and puts
      // in the APK path.
      if (release.bytes <= 0 || release.bytes > MAX_BYTES
          || !release.sha256.matches("[0-9a-f]{64}")) {
        throw new IOException("Invalid update manifest");
      }
      // Only versions newer than this build are offered.
      return release.versionCode > BuildConfig.VERSION_CODE ? release : null;
    }
  }

  private void check() {
    if (closed || !ManagedWorkerService.configured(context)) return;
    Release release = null;
    try {
      // A non-negative "session" is written only by record() during commit, and it marks an
      // install waiting for its result.
      int active = state.getInt("session", -1);
      if (active >= 0) {
        // An install still in progress gets INSTALL_TIMEOUT_MS before its
        // session is abandoned and marked failed.
        if (System.currentTimeMillis() - state.getLong("attemptAt", 0)
            < INSTALL_TIMEOUT_MS) return;
        abandon(active);
        state.edit().remove("session").putString("result", "failed").commit();
      }
      phase = "idle";
      release = offered();
      // Record equality compares versionCode, sha256 and bytes, so a staged APK is kept only for
      // the identical release.
      if (release == null || !release.equals(stagedRelease)) discard();
      if (release == null || closed || retryLater(release)) return;
      // A staged, verified APK of the same release is reused instead of being downloaded again.
      if (stagedSession < 0) stage(release);
      phase = "waiting";
      // stop() may have run during the download, so closed is checked again before the server is
      // asked.
      if (closed) return;
      // If the install is declined, the APK stays staged for the next check.
      if (claim(release)) commit(release);
    } catch (Exception error) {
      // Failure drops the staged APK. record() then stores session -1 and a fresh attemptAt, so
      // retryLater() suppresses this hash for RETRY_MS.
      discard();
      phase = "idle";
      if (!closed && release != null) record(release, -1, "failed");
      // Only the exception type is logged.
      if (!closed) Log.w("RequestGrid", "Update check failed: "
          + error.getClass().getSimpleName());
    }
  }

  /**
   * For example, a matching hash attempted 10 minutes ago gives true, and one attempted 16 minutes
   * ago gives false. The default "" never equals a 64-character hash.
   */
  private boolean retryLater(Release release) {
    return release.sha256.equals(state.getString("sha256", ""))
        && System.currentTimeMillis() - state.getLong("attemptAt", 0)
            < RETRY_MS;
  }

  private void stage(Release release) throws Exception {
    phase = "downloading";
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(context.getPackageName());
    params.setSize(release.bytes);
    if (Build.VERSION.SDK_INT >= 31) {
      params.setRequireUserAction(
          PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    // Assigned before the download, so if the download throws, check()'s discard() can abandon
    // this session.
    stagedSession = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(stagedSession);
        Response response = http.newCall(request("/worker-update/apk/"
            + release.sha256).header("Accept-Encoding", "identity")
            .build()).execute()) {
      ResponseBody body = response.body();
      if (!response.isSuccessful() || body == null
          || body.contentLength() != release.bytes) {
        throw new IOException("Invalid APK response length");
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long copied = 0;
      try (InputStream input = body.byteStream();
          OutputStream output = session.openWrite("base.apk", 0, release.bytes)) {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
          copied += read;
          // This also aborts the copy as soon as stop() sets closed.
          if (copied > release.bytes || closed) {
            throw new IOException("APK download interrupted");
          }
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
        // Both the exact length and the lowercase hex SHA-256 must match the manifest before the
        // session counts as staged.
        if (copied != release.bytes || !ByteString.of(digest.digest()).hex()
            .equals(release.sha256)) {
          throw new IOException("APK hash mismatch");
        }
        session.fsync(output);
      }
    }
    // Set only after the APK is verified, so a failed download never leaves stagedRelease pointing
    // at a partial session.
    stagedRelease = release;
  }

  /**
   * Returns true on 200 and false on 409, in which case the APK stays staged. Any other status
   * throws.
   */
  private boolean claim(Release release) throws Exception {
    String json = new JSONObject()
        .put("versionCode", release.versionCode)
        .put("sha256", release.sha256).toString();
    Call call = http.newCall(request("/worker-update/install")
        .post(RequestBody.create(json, MediaType.get("application/json")))
        .build());
    // This call gets a 15 s limit instead of the client's 90 s call timeout.
    call.timeout().timeout(15, TimeUnit.SECONDS);
    try (Response response = call.execute()) {
      if (response.code() == 409) return false;
      if (response.code() != 200) throw new IOException("Update authorization failed");
      return true;
    }
  }

  /**
   * Synchronized with stop(), so closed cannot change between this check and the commit.
   */
  private synchronized void commit(Release release) throws IOException {
    // Never seal an authorized APK after disable/removal already started.
    if (closed || !ManagedWorkerService.configured(context)) return;
    int session = stagedSession;
    Intent intent = new Intent(context, InstallResultReceiver.class)
        .setAction(RESULT);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 31) {
      flags |= PendingIntent.FLAG_MUTABLE;
    }
    // The session id serves as the request code, which gives each session its own PendingIntent.
    // On API 31 and later the intent is mutable so the installer can add its result extras.
    PendingIntent result = PendingIntent.getBroadcast(context, session,
        intent, flags);
    try (PackageInstaller.Session active = installer.openSession(session)) {
      // The session id is saved before commit, so a restart keeps this session in start()'s
      // cleanup and check() can time it out.
      if (!record(release, session, "installing")) {
        throw new IOException("Could not save install state");
      }
      active.commit(result.getIntentSender());
      // After commit, in-memory staging is cleared, and only the persisted "session" follows the
      // install.
      stagedSession = -1;
      stagedRelease = null;
      phase = "idle";
    }
  }

  /**
   * Returns whether the synchronous write succeeded. attemptAt drives both the install timeout and
   * the retry throttle.
   */
  private boolean record(Release release, int session, String result) {
    return state.edit().putInt("target", release.versionCode)
        .putString("sha256", release.sha256).putInt("session", session)
        .putString("result", result)
        .putLong("attemptAt", System.currentTimeMillis()).commit();
  }

  private void abandon(int session) {
    // A RuntimeException, such as one for a session that no longer exists, is ignored.
    try { installer.abandonSession(session); } catch (RuntimeException ignored) { }
  }

  private void discard() {
    int session = stagedSession;
    if (session >= 0) abandon(session);
    stagedSession = -1;
    stagedRelease = null;
  }

  /**
   * closed is set first so loops abort, and cancelAll() unblocks pending HTTP calls. discard() is
   * queued before shutdown(), so it runs after any check already running.
   */
  synchronized void stop() {
    if (closed) return;
    closed = true;
    if (poll != null) poll.cancel(false);
    http.dispatcher().cancelAll();
    executor.execute(this::discard);
    executor.shutdown();
  }

  /**
   * Its generated equals() decides in check() whether a staged APK still matches the offer.
   */
  private record Release(int versionCode, String sha256, long bytes) { }
}
