/*
 * Shows two preferences from the default shared preferences and stores changes to them.
 * onActivityCreated reads the stored notification mode and snooze minutes and shows them in a
 * radio group and a number picker. It then attaches listeners that write each change back at once.
 */
package sa.zallarex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import sa.zallarex.pickers.HorizontalNumberPicker;

/**
 * Notification mode (1 sound and vibration, 2 vibration only, 3 sound only), read by
 * AlarmReceiver, and snooze minutes, read by TakeMedicationActivity.
 */
public class SettingsFragment extends Fragment {

    private SharedPreferences prefs;
    private RadioGroup rgNotification;
    private HorizontalNumberPicker hnpSnooze;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        rgNotification = (RadioGroup) root.findViewById(R.id.rgNotification);
        hnpSnooze = (HorizontalNumberPicker) root.findViewById(R.id.hnpSnooze);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.settings));

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The notification key comes from a string resource, while the snooze key is the literal
        // "pref_snooze". Other readers must use the same keys.
        final String notificationKey = getString(R.string.pref_notification);

        // A missing or unknown stored mode shows the sound-and-vibration button, which is mode 1.
        // Snooze defaults to 5 minutes.
        int mode = prefs.getInt(notificationKey, 1);
        rgNotification.check(mode == 2 ? R.id.rbVibrate : mode == 3 ? R.id.rbSound : R.id.rbSoundVibrate);
        hnpSnooze.setValue(prefs.getInt("pref_snooze", 5));

        // Listeners are set after the stored values are shown, so showing them writes nothing.
        rgNotification.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button back to 1, 2 or 3. Any id other than the two named
                // buttons is stored as 1.
                int mode = checkedId == R.id.rbVibrate ? 2 : checkedId == R.id.rbSound ? 3 : 1;
                prefs.edit().putInt(notificationKey, mode).commit();
            }
        });
        hnpSnooze.setOnValueUpdateListener(new HorizontalNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChangeListener(float newValue) {
                // Reported unclamped first, then clamped, so the last write is in range.
                prefs.edit().putInt("pref_snooze", (int) newValue).commit();
            }
        });
    }
}
