/*
 * Runs as a foreground service that keeps one GridWorker connected over a Wi-Fi network while the
 * app is device owner and configured. Network callbacks, the 3-second retry loop and worker status
 * updates are all posted to a main-looper handler. onStartCommand also runs on the main thread, so
 * wifiNetworks, worker and workerNetwork change only on that thread. ensureWorker() picks a
 * network and restarts the worker when the network changes or the worker stops. Every status
 * change is shown in the ongoing notification. The static enabled() and configured() checks gate
 * this service and also ManagedUpdate.
 */
package com.caldeno.requestgrid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

// Foreground service that keeps a GridWorker running on a Wi-Fi network.
public final class ManagedWorkerService extends Service {
  private static final String CHANNEL = "request-grid-worker";
  private static final int NOTIFICATION = 1;
  private static final String RECONNECT = "reconnect";
  /**
   * Static and volatile, so code outside the service can read the last status from any thread.
   * show() updates it.
   */
  static volatile String currentStatus = "전용 모드 · Wi-Fi 연결 확인 중";

  private Handler handler;
  private ConnectivityManager connectivity;
  private NotificationManager notifications;
  private SecureSettings settings;
  private GridWorker worker;
  private Network workerNetwork;
  /**
   * True from callback registration until onDestroy. It gates ensureWorker() and the posted status
   * updates.
   */
  private boolean watching;

  /**
   * A LinkedHashSet keeps arrival order, so the fallback picks the earliest Wi-Fi network still
   * known.
   */
  private final Set<Network> wifiNetworks = new LinkedHashSet<>();
  private final ConnectivityManager.NetworkCallback wifiCallback =
      new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) {
      // Network callbacks arrive off the main thread, so each change is posted to the handler.
      handler.post(() -> {
        wifiNetworks.add(network);
        ensureWorker();
      });
    }
    @Override public void onLost(Network network) {
      handler.post(() -> {
        wifiNetworks.remove(network);
        ensureWorker();
      });
    }
  };

  /**
   * Reschedules itself every 3,000 ms, so a stopped worker is replaced even when no network event
   * occurs.
   */
  private final Runnable retry = new Runnable() {
    @Override public void run() {
      ensureWorker();
      handler.postDelayed(this, 3_000);
    }
  };

  /**
   * Device-owner status is required. "managedMode" defaults to whether lock task mode is permitted
   * for this package.
   */
  static boolean enabled(Context context) {
    DevicePolicyManager dpm =
        context.getSystemService(DevicePolicyManager.class);
    if (!dpm.isDeviceOwnerApp(context.getPackageName())) return false;
    return new SecureSettings(context).prefs
        .getBoolean("managedMode", dpm.isLockTaskPermitted(context.getPackageName()));
  }

  /**
   * Also needs the "enabled" setting, which defaults to false.
   */
  static boolean configured(Context context) {
    return enabled(context)
        && new SecureSettings(context).prefs.getBoolean("enabled", false);
  }

  /**
   * Failures to start are logged, not thrown.
   */
  static void start(Context context, boolean reconnect) {
    try {
      context.startForegroundService(new Intent(context, ManagedWorkerService.class)
          .putExtra(RECONNECT, reconnect));
    } catch (IllegalStateException | SecurityException error) {
      Log.w("RequestGrid", "Could not start managed worker", error);
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    handler = new Handler(Looper.getMainLooper());
    connectivity = getSystemService(ConnectivityManager.class);
    notifications = getSystemService(NotificationManager.class);
    settings = new SecureSettings(this);
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
        "Request Grid 연결", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // Enters the foreground before any early stop, because the service was started with
    // startForegroundService.
    startForeground(NOTIFICATION, notification(currentStatus));
    if (!configured(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A reconnect request drops the current worker, and the next ensureWorker() creates a new one.
    if (intent != null && intent.getBooleanExtra(RECONNECT, false)) {
      stopWorker();
    }
    // The callback is registered only once. Later start commands just re-evaluate the worker.
    if (!watching) {
      connectivity.registerNetworkCallback(new NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
          wifiCallback);
      watching = true;
      handler.post(retry);
    } else {
      ensureWorker();
    }
    return START_STICKY;
  }

  private Notification notification(String text) {
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_grid).setContentTitle("Request Grid")
        .setContentText(text).setContentIntent(open).setOngoing(true).build();
  }

  private boolean isWifi(Network network) {
    NetworkCapabilities capabilities = network == null ? null
        : connectivity.getNetworkCapabilities(network);
    return capabilities != null
        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
  }

  private void ensureWorker() {
    if (!watching) return;
    if (!configured(this)) {
      stopSelf();
      return;
    }
    // Prefer the current worker network, then the default network, then any
    // known Wi-Fi network.
    Network target = isWifi(workerNetwork) ? workerNetwork
        : connectivity.getActiveNetwork();
    if (!isWifi(target)) {
      target = wifiNetworks.stream().filter(this::isWifi).findFirst().orElse(null);
    }
    if (target == null) {
      if (worker != null) {
        stopWorker();
        show("Wi-Fi 재연결을 기다리는 중");
      }
      return;
    }
    // A running worker already on the chosen network is left alone.
    if (worker != null && !worker.isStopped() && target.equals(workerNetwork)) return;
    stopWorker();
    try {
      workerNetwork = target;
      worker = new GridWorker(target, settings.prefs.getString("url", ""),
          settings.prefs.getString("nodeId", ""), settings.token(),
          status -> handler.post(() -> { if (watching) show(status); }), this);
      worker.start();
    } catch (Exception error) {
      stopWorker();
      show("연결 설정을 확인하세요");
    }
  }

  private void show(String status) {
    currentStatus = status;
    // Calling startForeground again with the same id replaces the notification text.
    startForeground(NOTIFICATION, notification(status));
  }

  private void stopWorker() {
    if (worker != null) worker.stop();
    worker = null;
    workerNetwork = null;
  }

  @Override public void onDestroy() {
    if (watching) connectivity.unregisterNetworkCallback(wifiCallback);
    watching = false;
    // Removes the retry loop and any posted network or status updates, so none of them run after
    // destruction.
    handler.removeCallbacksAndMessages(null);
    stopWorker();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
