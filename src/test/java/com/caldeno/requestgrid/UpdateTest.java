package com.caldeno.requestgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.GridServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final GridServer grid = new GridServer("node-1", "secret");
  private Application app;
  private SharedPreferences state;
  private ManagedUpdate update;
  private File apk;

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    AppTest.ownerOnWifi(app, true);
    new SecureSettings(app).prefs.edit().putBoolean("enabled", true)
        .putBoolean("managedMode", true).commit();
    state = ManagedUpdate.preferences(app);
    apk = File.createTempFile("worker", ".apk");
    byte[] bytes = new byte[100_000];
    new Random(4).nextBytes(bytes);
    Files.write(apk.toPath(), bytes);
    grid.start(0);
    update = new ManagedUpdate(app, grid.url(), "node-1", "secret", new OkHttpClient());
  }

  @After public void tearDown() throws Exception {
    update.stop();
    grid.shutdown();
    apk.delete();
  }

  private static void until(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  @Test public void newerReleaseIsCommittedAndItsResultRecorded() throws Exception {
    grid.offer(apk, 4);
    update.start();
    GridWorkerTest.await(grid, "install claimed");
    until(() -> "installing".equals(state.getString("result", "")));
    int session = state.getInt("session", -1);
    PendingIntent.getBroadcast(app, session,
        new Intent(app, InstallResultReceiver.class).setAction(ManagedUpdate.RESULT),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(state.contains("session"));
    assertEquals("installed", update.status());
  }

  @Test public void badOrOldReleasesAreNotInstalled() throws Exception {
    grid.offer(apk, 4);
    byte[] other = Files.readAllBytes(apk.toPath());
    other[0] ^= 1;
    Files.write(apk.toPath(), other);
    update.start();
    GridWorkerTest.await(grid, "apk sent");
    until(() -> "failed".equals(update.status()));
    assertEquals(-1, state.getInt("session", 0));
    assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());

    update.stop();
    state.edit().clear().commit();
    grid.offer(apk, 3);
    update = new ManagedUpdate(app, grid.url(), "node-1", "secret", new OkHttpClient());
    update.start();
    GridWorkerTest.await(grid, "release offered: 3");
    Thread.sleep(500);
    assertEquals("idle", update.status());
    assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
  }
}
