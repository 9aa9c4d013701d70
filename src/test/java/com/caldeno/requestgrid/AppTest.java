package com.caldeno.requestgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import standin.AndroidKeyStore;
import standin.GridServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  // The host's part: the app is Device Owner, as dpm set-device-owner makes it, and the active
  // network is Wi-Fi or not.
  static void ownerOnWifi(Application app, boolean wifi) {
    AndroidKeyStore.register();
    shadowOf(app.getSystemService(DevicePolicyManager.class))
        .setDeviceOwner(new ComponentName(app, GridAdminReceiver.class));
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (wifi) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  @Before public void setUp() {
    ownerOnWifi(app, true);
  }

  @Test public void screenSavesSettingsAndRestartsTheService() throws Exception {
    assertEquals("", new SecureSettings(app).token());
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    assertEquals("Device Owner 전용 모드가 아닙니다", screen.status.getText().toString());
    screen.url.setText("ws://127.0.0.1:9/worker");
    screen.nodeId.setText("node-1");
    screen.token.setText("secret");
    screen.enabled.setChecked(true);
    screen.managedMode.setChecked(true);
    screen.save.performClick();

    SharedPreferences prefs = new SecureSettings(app).prefs;
    assertEquals("ws://127.0.0.1:9/worker", prefs.getString("url", null));
    assertEquals("node-1", prefs.getString("nodeId", null));
    assertTrue(prefs.getBoolean("enabled", false) && prefs.getBoolean("managedMode", false));
    assertEquals("secret", new SecureSettings(app).token());
    assertFalse(prefs.getAll().toString().contains("secret"));
    assertEquals("", screen.token.getText().toString());
    assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("reconnect", true));
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("reconnect", false));

    screen.token.setText("");
    screen.save.performClick();
    assertEquals("secret", new SecureSettings(app).token());
  }

  private String shown(ManagedWorkerService service) {
    Notification notification = shadowOf(service).getLastForegroundNotification();
    return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test public void serviceRunsTheWorkerOnWifiOnly() throws Exception {
    GridServer grid = new GridServer("node-1", "secret");
    grid.start(0);
    SecureSettings settings = new SecureSettings(app);
    settings.prefs.edit().putString("url", grid.url()).putString("nodeId", "node-1")
        .putBoolean("enabled", true).putBoolean("managedMode", true).commit();
    settings.saveToken("secret");
    ServiceController<ManagedWorkerService> controller = Robolectric.buildService(
        ManagedWorkerService.class, new Intent()).create().startCommand(0, 1);
    ManagedWorkerService service = controller.get();
    GridWorkerTest.await(grid, "status:");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("그리드 서버에 연결됨", shown(service));

    ownerOnWifi(app, false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("Wi-Fi 재연결을 기다리는 중", shown(service));
    GridWorkerTest.await(grid, "worker disconnected");

    settings.prefs.edit().putString("url", "not a url").commit();
    ownerOnWifi(app, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("연결 설정을 확인하세요", shown(service));

    shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();
    grid.shutdown();
  }
}
