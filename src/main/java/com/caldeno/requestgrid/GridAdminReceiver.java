package com.caldeno.requestgrid;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver for the app.
 */
public class GridAdminReceiver extends DeviceAdminReceiver {
}
