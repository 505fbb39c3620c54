/*
 * Robolectric tests of MainActivity. One checks that opening the screen starts TTSService only
 * when the activity manager does not already list it. The other drives the end-time picker and
 * reads back the two ints it stores in the default shared preferences.
 */
package com.renlerel.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsServiceOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first setup finds no running services, so it queues exactly one start of TTSService.
        assertEquals(TTSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TTSService.class);
        // Listing TTSService as running makes the second setup return before startService, so no
        // further start is queued and the next one read is null.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pickedTimeIsStoredAsInts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Preference end = activity.findPreference("end_hour");
        end.getOnPreferenceClickListener().onPreferenceClick(end); // the user taps it
        // The listener showed a TimePickerDialog, which is now the latest dialog the shadow knows
        // of.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(22, 15);
        // The positive button hands the set time to onTimeSet, which stores 22 under end_hour and
        // 15 under end_min.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(22, PreferenceManager.getDefaultSharedPreferences(app).getInt("end_hour", 0));
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(app).getInt("end_min", 0));
    }
}
