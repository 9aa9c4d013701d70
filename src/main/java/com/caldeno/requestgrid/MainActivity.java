package com.caldeno.requestgrid;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

// Settings screen: writes the settings that ManagedWorkerService reads and shows its status.
public final class MainActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SecureSettings settings;
  EditText url, nodeId, token;
  Switch enabled, managedMode;
  Button save;
  TextView status;

  /**
   * Shows the worker's status every second while the screen is visible.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      status.setText(ManagedWorkerService.enabled(MainActivity.this)
          ? ManagedWorkerService.currentStatus
          : "Device Owner 전용 모드가 아닙니다");
      handler.postDelayed(this, 1_000);
    }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    settings = new SecureSettings(this);
    DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32, 32, 32, 32);
    url = field(layout, "서버 URL (wss://…)", settings.prefs.getString("url", ""));
    nodeId = field(layout, "노드 ID", settings.prefs.getString("nodeId", ""));
    // The stored token is never shown; an empty field keeps it.
    token = field(layout, "토큰 (비워 두면 유지)", "");
    token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    enabled = toggle(layout, "워커 실행", settings.prefs.getBoolean("enabled", false));
    managedMode = toggle(layout, "전용 모드", settings.prefs.getBoolean("managedMode",
        dpm.isLockTaskPermitted(getPackageName())));
    save = new Button(this);
    save.setText("저장");
    save.setOnClickListener(view -> save());
    layout.addView(save);
    status = new TextView(this);
    layout.addView(status);
    setContentView(layout);
    ManagedWorkerService.start(this, false);
  }

  private EditText field(LinearLayout layout, String hint, String value) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setSingleLine(true);
    field.setText(value);
    layout.addView(field);
    return field;
  }

  private Switch toggle(LinearLayout layout, String label, boolean checked) {
    Switch toggle = new Switch(this);
    toggle.setText(label);
    toggle.setChecked(checked);
    layout.addView(toggle);
    return toggle;
  }

  private void save() {
    settings.prefs.edit().putString("url", url.getText().toString().trim())
        .putString("nodeId", nodeId.getText().toString().trim())
        .putBoolean("enabled", enabled.isChecked())
        .putBoolean("managedMode", managedMode.isChecked()).commit();
    String value = token.getText().toString().trim();
    try {
      if (!value.isEmpty()) settings.saveToken(value);
      token.setText("");
    } catch (Exception error) {
      status.setText("토큰을 저장하지 못했습니다");
      return;
    }
    ManagedWorkerService.start(this, true);
  }

  @Override protected void onResume() {
    super.onResume();
    handler.post(refresh);
  }

  @Override protected void onPause() {
    handler.removeCallbacks(refresh);
    super.onPause();
  }
}
