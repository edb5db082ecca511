/*
 * Grants or revokes device-administrator rights for WipeDataReceiver when a preference switch
 * changes. Switching off removes the active admin at once. Switching on when the admin is not yet
 * active opens the system add-admin screen through the settings activity and rejects the change,
 * so the stored value waits for the user's answer.
 */
package app.eagle;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

class AdminToggleListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    AdminToggleListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // The same component identifies the admin whether it is being removed, checked or
        // requested.
        ComponentName deviceAdmin = new ComponentName(activity, WipeDataReceiver.class);
        if (newValue.equals(false)) {
            DevicePolicyManager mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.removeActiveAdmin(deviceAdmin);
        } else if (newValue.equals(true)) {
            DevicePolicyManager mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (!mDPM.isAdminActive(deviceAdmin)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.label_admin_explanation));
                activity.startActivityForResult(intent, 1234);
                // Returning false leaves the preference unchanged for now, and the outcome of
                // request 1234 comes back to the activity.
                return false;
            }
        }
        // Reached when switching off, when the admin is already active, or for a non-Boolean
        // value, and the new value is stored.
        return true;
    }
}
