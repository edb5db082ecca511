/*
 * Settings screen that loads preferences from XML and fills each summary from the values held in
 * the shared ChatService. As a SharedPreferences listener, it copies each changed value back into
 * ChatService and refreshes that summary. onResume records itself as ChatService's activity. It
 * then finishes if signed out, opens LoginActivity if the session is locked, or otherwise syncs
 * the administration toggle with WipeDataReceiver's device-admin state. onPause touches the
 * session and clears the activity, and onDestroy unregisters the listener.
 */
package app.eagle;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.WindowManager;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Activity that shows Settings
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate. The pause, resume and change-listener methods read and write it, so they
     * depend on onCreate having run.
     */
    private ChatService appState;

    /**
     * Maps a read time in milliseconds to its index in pref_entries_message_read_time: 100→0,
     * 500→1, 1000→2, 1500→3, 2000→4. Any other value hits the default label and returns 2, so 750
     * shows the same entry as 1000.
     */
    private int toReadTimeIndex(final int milliseconds) {
        final int index;

        switch (milliseconds) {
            case 100:
                index = 0;
                break;

            case 500:
                index = 1;
                break;

            default:
            case 1000:
                index = 2;
                break;

            case 1500:
                index = 3;
                break;

            case 2000:
                index = 4;
                break;
        }

        return index;
    }

    private CharSequence ringtoneName(final Ringtone ringtone) {
        // A null ringtone is shown as the silent label.
        return ringtone == null ? getText(R.string.label_silent) : ringtone.getTitle(this);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keep the settings out of screenshots
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        addPreferencesFromResource(R.xml.preferences);

        appState = ChatService.getInstance(getApplicationContext());

        // Show current values as summaries
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // getRingtone is called only for a non-null URI. A null URI goes straight to the silent
        // summary.
        final Ringtone notificationRingtone = appState.notificationSoundUri == null ? null : RingtoneManager.getRingtone(this, appState.notificationSoundUri);
        findPreference(getString(R.string.key_notification_sound)).setSummary(ringtoneName(notificationRingtone));
        findPreference(getString(R.string.key_in_app_notification_sound)).setSummary(ringtoneName(appState.inAppSound));

        findPreference(getString(R.string.key_poke_sound)).setSummary(ringtoneName(appState.pokeSound));

        // vibrateMode indexes the entries array directly, so it must be a valid index into that
        // array.
        findPreference(getString(R.string.key_notification_vibrate)).setSummary(getResources().getStringArray(R.array.pref_entries_notification_vibrate)[appState.vibrateMode]);
        findPreference(getString(R.string.key_message_read_time)).setSummary(getResources().getStringArray(R.array.pref_entries_message_read_time)[toReadTimeIndex(appState.messageReadTime)]);

        final ColorPickerPreference actionBarColor = (ColorPickerPreference) findPreference(getString(R.string.key_actionbar_color));
        actionBarColor.setAlphaSliderEnabled(true);
        // The default colour comes from the actionBarBackground resource, and alpha can be
        // adjusted.
        actionBarColor.setDefaultValue(getResources().getColor(R.color.actionBarBackground));
        actionBarColor.setSummary(ColorPickerPreference.convertToARGB(appState.actionBarColor));

        // The font size is shown as a number plus "pt", so 14 gives "14 pt".
        findPreference(getString(R.string.key_font_size)).setSummary(String.format("%d pt", appState.fontSize));

        // Listen any setting changes
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Set behaviour when special settings changed
        findPreference(getString(R.string.key_administration)).setOnPreferenceChangeListener(new AdminToggleListener(this));
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        appState.touchSession();
        // onResume sets the activity again, so ChatService holds this screen only while it is
        // resumed.
        appState.activity = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        appState.activity = this;

        // The signed-in check comes first, so a signed-out user is never sent to login from here.
        if (!appState.isSignedIn()) {
            finish();
        } else if (appState.checkSessionLocked()) {
            // This activity stays beneath LoginActivity, and the admin toggle is not synced on
            // this pass.
            startActivity(new Intent(this, LoginActivity.class)); // Login first
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // From Ice Cream Sandwich on, the administration key is a SwitchPreference. Both
            // branches set it from whether WipeDataReceiver is an active admin, so it reflects
            // changes made outside the app.
            final DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            ((SwitchPreference) findPreference(getString(R.string.key_administration))).setChecked(mDPM.isAdminActive(new ComponentName(this, WipeDataReceiver.class)));
        } else {
            @SuppressWarnings("deprecation") final CheckBoxPreference adminToggle = ((CheckBoxPreference) findPreference(getString(R.string.key_administration)));
            final DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            adminToggle.setChecked(mDPM.isAdminActive(new ComponentName(this, WipeDataReceiver.class)));
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DefaultLocale")
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreference, final String key) {
        // Each branch copies one changed key into ChatService. Keys without a branch are ignored,
        // and boolean reads default to false.
        if (key.equals(getText(R.string.key_notification))) {
            appState.notificationsEnabled = sharedPreference.getBoolean(key, false);
        } else if (key.equals(getText(R.string.key_notification_sound))) {
            // parseUri turns the stored string into the URI kept in ChatService. The summary then
            // loads the ringtone from that URI.
            appState.notificationSoundUri = appState.parseUri(sharedPreference.getString(key, ""));

            final Ringtone notificationRingtone = appState.notificationSoundUri == null ? null : RingtoneManager.getRingtone(this, appState.notificationSoundUri);
            findPreference(key).setSummary(ringtoneName(notificationRingtone));
        } else if (key.equals(getText(R.string.key_in_app_notification_sound))) {
            // The in-app sound is loaded on the notification stream. The poke sound below uses the
            // ring stream.
            appState.inAppSound = appState.loadRingtone(sharedPreference.getString(key, ""), AudioManager.STREAM_NOTIFICATION);
            findPreference(key).setSummary(ringtoneName(appState.inAppSound));
        } else if (key.equals(getText(R.string.key_poke_sound))) {
            // The previous poke sound is stopped before it is replaced, because once the field is
            // overwritten that sound can no longer be reached.
            if (appState.pokeSound != null) {
                appState.pokeSound.stop();
            }

            appState.pokeSound = appState.loadRingtone(sharedPreference.getString(key, ""), AudioManager.STREAM_RING);
            findPreference(key).setSummary(ringtoneName(appState.pokeSound));
        } else if (key.equals(getText(R.string.key_notification_vibrate))) {
            // List values are stored as strings and parsed here. An empty or non-numeric value
            // makes parseInt throw NumberFormatException.
            appState.vibrateMode = Integer.parseInt(sharedPreference.getString(key, ""));
            findPreference(key).setSummary(getResources().getStringArray(R.array.pref_entries_notification_vibrate)[appState.vibrateMode]);
        } else if (key.equals(getText(R.string.key_room_notification_sound))) {
            appState.roomSoundEnabled = sharedPreference.getBoolean(key, false);
        } else if (key.equals(getText(R.string.key_room_notification_vibrate))) {
            appState.roomVibrateEnabled = sharedPreference.getBoolean(key, false);
        } else if (key.equals(getText(R.string.key_message_read_time))) {
            appState.messageReadTime = Integer.parseInt(sharedPreference.getString(key, ""));
            findPreference(key).setSummary(getResources().getStringArray(R.array.pref_entries_message_read_time)[toReadTimeIndex(appState.messageReadTime)]);
        } else if (key.equals(getText(R.string.key_enter_key))) {
            appState.enterKeySends = sharedPreference.getBoolean(key, false);
        } else if (key.equals(getText(R.string.key_actionbar_color))) {
            // Missing colours read as 0.
            appState.actionBarColor = sharedPreference.getInt(key, 0);
            findPreference(key).setSummary(ColorPickerPreference.convertToARGB(appState.actionBarColor));
        } else if (key.equals(getText(R.string.key_notification_icon))) {
            // Checked selects the generic status icon, and unchecked selects the app's own icon.
            appState.notificationIcon = sharedPreference.getBoolean(key, false) ? R.drawable.ic_stat_generic : R.drawable.ic_stat_own;
        } else if (key.equals(getText(R.string.key_font_size))) {
            appState.fontSize = Integer.parseInt(sharedPreference.getString(key, ""));
            findPreference(key).setSummary(String.format("%d pt", appState.fontSize));
        }
    }
}
