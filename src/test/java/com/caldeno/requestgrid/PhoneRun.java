package com.caldeno.requestgrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The phone run, the app's start for a person under Robolectric, its host here:
// mvn test -Dtest=PhoneRun -Durl=ws://127.0.0.1:8090/worker -DnodeId=node-1 -Dtoken=secret
//     -Dseconds=60
// It types the settings into MainActivity, saves them and runs the service it starts.
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppTest.ownerOnWifi(app, true);
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    screen.url.setText(System.getProperty("url"));
    screen.nodeId.setText(System.getProperty("nodeId"));
    screen.token.setText(System.getProperty("token"));
    screen.enabled.setChecked(true);
    screen.managedMode.setChecked(true);
    screen.save.performClick();
    // Robolectric records startForegroundService without running it; the host runs it.
    Intent started = null;
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started = next;
    Robolectric.buildService(ManagedWorkerService.class, started).create().startCommand(0, 1);
    String shown = "";
    long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      if (!ManagedWorkerService.currentStatus.equals(shown)) {
        shown = ManagedWorkerService.currentStatus;
        System.out.println("[phone] " + shown);
      }
      Thread.sleep(200);
    }
  }
}
