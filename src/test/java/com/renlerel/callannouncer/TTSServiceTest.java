/*
 * Robolectric tests of TTSService that drive it as the phone would. Calls come through the
 * TelephonyManager shadow's call state, and texts arrive as SMS_RECEIVED broadcasts carrying one
 * PDU. Contacts come from a test provider under the contacts authority. Each test then reads back
 * what the shadow speech engine was asked to say and whether the pause button shows. start() must
 * run before the helpers that read controller or tts. The tests change preferences before or after
 * it, and the service's behaviour follows each change at the next event.
 */
package com.renlerel.callannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {
    /**
     * The only number Contacts knows; the PDU's sender is this number too, so texts resolve to
     * Alice once contacts() has run.
     */
    static final String NUMBER = "5551234";
    // A GSM SMS-DELIVER: "Hello world" from 5551234
    static final String PDU = "00040781551532F40000421010214365000BC8329BFD06DDDF723619";

    /** The phone's contacts, as the system's provider answers a PhoneLookup: only 5551234, Alice, is known. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The row carries one value, so it fits a one-column projection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A PhoneLookup URI ends with the number, so its last segment decides the match; any
            // other number gets an empty cursor and so counts as unknown.
            if (uri.getLastPathSegment().equals(NUMBER)) cursor.addRow(new Object[]{"Alice"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start(); stoppedServiceShutsSpeechDown uses it to start the service again and to
     * destroy it.
     */
    ServiceController<TTSService> controller;
    /**
     * Shadow of the engine the service made, read by spoken(); null until start() runs.
     */
    ShadowTextToSpeech tts;

    TTSService start() {
        // create then startCommand runs the service's setup as a real start would, with start id
        // 1.
        controller = Robolectric.buildService(TTSService.class).create().startCommand(0, 1);
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // as the engine does once it is ready
        return controller.get();
    }

    void call(int state, String number) {
        // The shadow tells the service's call-state listener at once, so tests assert straight
        // after without idling the looper.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
    }

    void sms() {
        // The PDU goes in as one byte array inside the pdus array, the shape an SMS_RECEIVED
        // intent carries.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{HexFormat.of().parseHex(PDU)}));
        // Broadcasts are delivered on the main looper, so idling it lets the service's receiver
        // run before the test checks what was spoken.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> spoken() {
        // Every text passed to the engine since start(), in order; silences are not in it, which
        // is why an SMS shows four entries for five utterances.
        return tts.getSpokenTextList();
    }

    void contacts() {
        // Without this provider the lookup fails and every number counts as unknown.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @Test
    public void callFromContactIsAnnouncedByName() {
        contacts();
        // callerAnnouncement 2 makes a known caller be announced twice, as the six utterances
        // below show.
        prefs.edit().putString("callerAnnouncement", "2").putString("knowncallpostfix", "is calling").commit();
        TTSService service = start();
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals("Incoming: Alice", ShadowToast.getTextOfLatestToast());
        // No knowncallprefix is stored, since the settings screen never ran, and the spoken prefix
        // is the app's string.
        String prefix = app.getString(R.string.incoming_call_from);
        assertEquals(Arrays.asList(prefix, "Alice", "is calling", prefix, "Alice", "is calling"), spoken());
        assertEquals(View.VISIBLE, service.pauseButton.getVisibility());
    }

    @Test
    public void callFromUnknownNumberIsSpelledFourTimes() {
        TTSService service = start(); // no contacts provider: the lookup fails
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        assertEquals("Incoming: 12", ShadowToast.getTextOfLatestToast());
        String prefix = app.getString(R.string.unknown_call_from);
        // One announcement is the prefix, one utterance per digit and an empty postfix: four
        // utterances, so sixteen in all means four rounds.
        List<String> once = Arrays.asList(prefix, "1", "2", "");
        assertEquals(once, spoken().subList(0, 4));
        assertEquals(16, spoken().size());
        assertEquals(once, spoken().subList(12, 16));
        assertEquals(View.VISIBLE, service.pauseButton.getVisibility());
    }

    @Test
    public void answeredCallStopsSpeechAndHidesButton() {
        TTSService service = start();
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        call(TelephonyManager.CALL_STATE_OFFHOOK, "");
        // Answering the call stops the engine and hides the button.
        assertTrue(tts.isStopped());
        assertEquals(View.GONE, service.pauseButton.getVisibility());
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT); // silenced while it rings
        call(TelephonyManager.CALL_STATE_IDLE, "");
        // Going idle after the ringer is silenced mid-ring also leaves the button hidden.
        assertEquals(View.GONE, service.pauseButton.getVisibility());
    }

    @Test
    public void smsIsReadWhenOnAndButtonHidesAfterLastUtterance() {
        contacts();
        TTSService service = start();
        sms();
        assertEquals(0, spoken().size()); // smsAnnounce is off by default
        prefs.edit().putBoolean("smsAnnounce", true).commit();
        sms();
        // The body comes first, then the prefix, the contact's name and an empty postfix.
        assertEquals(Arrays.asList("Hello world", app.getString(R.string.text_msg_from), "Alice", ""), spoken());
        assertEquals(View.VISIBLE, service.pauseButton.getVisibility());
        sms(); // a second message queues behind the first
        // utterances 1 to 5: body, prefix, name, postfix, silence; then 6 to 10
        for (String done : new String[]{"4", "5", "10"}) {
            assertEquals(View.VISIBLE, service.pauseButton.getVisibility());
            tts.getUtteranceProgressListener().onDone(done);
            // Idling runs whatever the service posted to the main looper before the next
            // visibility check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, service.pauseButton.getVisibility());
    }

    @Test
    public void smsFromUnknownNumberIsSpelledWithoutBodyWhenNotRead() {
        prefs.edit().putBoolean("smsAnnounce", true).putBoolean("smsRead", false)
                .putString("announceSms", "Known Contacts only").commit();
        start();
        sms();
        assertEquals(0, spoken().size());
        prefs.edit().putString("announceSms", "Unknown Contacts only").putString("unknownsmsprefix", "SMS from").commit();
        sms();
        // smsRead off drops the body, and the unknown sender is spelled digit by digit between the
        // stored prefix and an empty postfix.
        assertEquals(Arrays.asList("SMS from", "5", "5", "5", "1", "2", "3", "4", ""), spoken());
    }

    @Test
    public void settingsScreenHoldsTheServiceDefaultsAndChangesWhatItDoes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity alone wrote these defaults; the TreeMap sorts the keys so the
        // string comes out the same each run.
        assertEquals("{announceCallers=All, announceSms=All, callerAnnouncement=20, delayAnnouncements=0,"
                + " knowncallpostfix=, knowncallprefix=Incoming call from, knownsmspostfix=, knownsmsprefix=Text message from,"
                + " pause_button=true, setting=1, smsAnnounce=false, smsAnnouncement=1, smsRead=true, timer_status=false,"
                + " unknowncallpostfix=, unknowncallprefix=Incoming call from unknown number, unknownsmspostfix=,"
                + " unknownsmsprefix=Text message from}", new TreeMap<>(prefs.getAll()).toString());
        ((CheckBoxPreference) activity.findPreference("smsAnnounce")).setChecked(true); // as a tap on it does
        start();
        sms();
        assertEquals("Hello world", spoken().get(0));
    }

    @Test
    public void pauseButtonTapStopsSpeechAndHides() {
        TTSService service = start();
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        // A tap while the announcement is under way stops the engine and hides the button.
        service.pauseButton.performClick();
        assertTrue(tts.isStopped());
        assertEquals(View.GONE, service.pauseButton.getVisibility());
    }

    @Test
    public void onlyTheChosenRingerModeIsAnnounced() {
        start();
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        // With no setting stored, a ring in vibrate mode is not announced; setting 3 lets it
        // through, and the unknown number's four rounds add 16 utterances.
        assertEquals(0, spoken().size());
        prefs.edit().putString("setting", "3").commit();
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        assertEquals(16, spoken().size());
    }

    @Test
    public void callersAreChosenKnownOrUnknown() {
        contacts();
        // callerAnnouncement 1 announces a known caller once: prefix, name and postfix, three
        // utterances.
        prefs.edit().putString("callerAnnouncement", "1").putString("announceCallers", "Known Contacts only").commit();
        start();
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        assertEquals(0, spoken().size());
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals(3, spoken().size());
        prefs.edit().putString("announceCallers", "Unknown Contacts only").commit();
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // Under Unknown Contacts only the known number adds nothing, while 12 adds its 16, making
        // 19.
        assertEquals(3, spoken().size());
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        assertEquals(19, spoken().size());
    }

    /** Sets the phone's clock to half past the hour by its time zone, and rings. */
    int ringAt(int hour) {
        // offset is the gap from the current UTC time of day to hour:30; at 03:00 UTC and hour 12
        // it is 12.5h - 3h = 9.5h, so local time reads 12:30. Half past keeps clear of period
        // edges on the whole hour, such as 8:00 and 18:00.
        long offset = hour * 3_600_000L + 1_800_000L - System.currentTimeMillis() % 86_400_000L;
        // floorMod folds the offset to between -12h and just under 12h, which fits an int and
        // gives the same local time of day; hour 3 at 20:00 UTC gives -16.5h, folded to 7.5h, so
        // local time reads 03:30.
        TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(offset + 43_200_000L, 86_400_000L) - 43_200_000, "test"));
        int before = spoken().size();
        call(TelephonyManager.CALL_STATE_RINGING, "1");
        // Returns the utterances this ring added; a spelled 1 is prefix, digit and postfix, three
        // per round, so twelve for four rounds.
        return spoken().size() - before;
    }

    @Test
    public void timerAnnouncesOnlyWithinItsPeriod() {
        TimeZone zone = TimeZone.getDefault();
        try {
            prefs.edit().putBoolean("timer_status", true)
                    .putInt("start_hour", 8).putInt("start_min", 0).putInt("end_hour", 18).putInt("end_min", 0).commit();
            start();
            // 12:30 lies within 8:00 to 18:00, so the ring is announced in full; 20:30 lies
            // outside, so it is not.
            assertEquals(12, ringAt(12));
            assertEquals(0, ringAt(20));
            // a period past midnight, 22:00 to 6:00
            prefs.edit().putInt("start_hour", 22).putInt("end_hour", 6).commit();
            assertEquals(12, ringAt(23));
            assertEquals(12, ringAt(3));
            assertEquals(0, ringAt(12));
        } finally {
            // ringAt changed the default zone for the whole JVM, so it is put back even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void stoppedServiceShutsSpeechDown() {
        start();
        controller.startCommand(0, 2); // started again: nothing is registered twice
        // A second start still leaves two registered receivers, so starts after the first do not
        // register again.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        controller.destroy();
        assertTrue(tts.isStopped());
        assertTrue(tts.isShutdown());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        // After destroy no view is left in the window manager.
        assertEquals(0, ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews().size());
        call(TelephonyManager.CALL_STATE_RINGING, "12");
        // Once destroyed, the service hears no ring, so nothing is spoken.
        assertEquals(0, spoken().size());
    }
}
