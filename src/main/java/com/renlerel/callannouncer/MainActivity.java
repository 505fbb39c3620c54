/*
 * Shows the app's settings screen from a preference resource and makes two hour preferences open
 * time pickers that store an hour and a minute as ints. When the screen opens, it starts
 * TTSService unless the activity manager already lists it as running. The pickers write to the
 * default shared preferences.
 */
package com.renlerel.callannouncer;

import android.app.ActivityManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        pickTime("start_hour", "start_min");
        pickTime("end_hour", "end_min");

        //Start the service unless it is already running
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the class-name match finds
        // TTSService wherever it sits in the list; a match returns before startService.
        for (ActivityManager.RunningServiceInfo running : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (running.service.getClassName().equals(TTSService.class.getName()))
                return;
        }
        startService(new Intent(this, TTSService.class));
    }

    //The timer's period is read as ints by TTSService.isWithinTimer
    private void pickTime(final String hourKey, final String minuteKey) {
        // Only the hour preference gets a listener; the minute key is written along with the hour
        // when a time is set.
        findPreference(hourKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // The dialog opens on the stored time, or 00:00 when neither key is set, and the
                // final true makes it a 24-hour clock.
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        prefs.edit().putInt(hourKey, hour).putInt(minuteKey, minute).apply();
                    }
                }, prefs.getInt(hourKey, 0), prefs.getInt(minuteKey, 0), true).show();
                return true;
            }
        });
    }
}
