package com.caldeno.requestgrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

// Records the package installer's outcome for the session that ManagedUpdate committed.
public final class InstallResultReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    // Pending user action is not final; check() times out an install that never finishes.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) return;
    SharedPreferences state = ManagedUpdate.preferences(context);
    // Only the session recorded as installing is settled, so a late result of an older session
    // cannot end the current one.
    int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
    if (session < 0 || session != state.getInt("session", -1)) return;
    state.edit().remove("session").putString("result",
        status == PackageInstaller.STATUS_SUCCESS ? "installed" : "failed").commit();
  }
}
