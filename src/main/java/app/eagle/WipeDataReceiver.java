package app.eagle;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver
 */
public class WipeDataReceiver extends DeviceAdminReceiver {
}
