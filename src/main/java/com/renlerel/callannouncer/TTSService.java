/*
 * Runs as a sticky background service that reads incoming callers and SMS senders aloud through
 * TextToSpeech, and shows a floating tap-to-silence image over other apps while speech is queued.
 * Call state changes arrive through a PhoneStateListener and SMS broadcasts through a receiver
 * registered at runtime. Both look the number up as a contact name with a PhoneLookup query, then
 * hand off to announceCall or announceSms, which queue speech according to shared preferences.
 * Announcements of ringing calls and SMS go ahead only when isWithinTimer and isRingerModeAllowed
 * both pass. onStartCommand must run before any listener fires, since it creates the engine, the
 * overlay and the preferences they all use.
 */
package com.renlerel.callannouncer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements OnClickListener so the overlay image can route taps straight to onClick without a
 * separate listener object.
 */
public class TTSService extends Service implements View.OnClickListener{

    /**
     * Doubles as the started flag: onStartCommand registers everything only while this is null,
     * and onDestroy tears down only when it is non-null.
     */
    private TextToSpeech tts;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    ImageView pauseButton;
    private SmsReceiver smsReceiver;
    private IntentFilter smsFilter;
    private HideReceiver hideReceiver;
    private CallStateListener callStateListener;
    /**
     * Both announce methods check this and silently drop an announcement that arrives before the
     * engine's init callback has run.
     */
    boolean ttsReady=false;

    SharedPreferences prefs;
    /**
     * Scratch values rewritten on every isWithinTimer call; they carry no state between calls.
     */
    Calendar now;
    Calendar startTime;
    Calendar endTime;

    /**
     * Loop counter kept as a field and shared by the digit-by-digit loops in announceSms and
     * announceCall.
     */
    int charIndex;
    int startHour;
    int endHour;
    int startMinute;
    int endMinute;

    /**
     * Next id to hand out to a queued SMS utterance; after an SMS announcement, utteranceId-1 is
     * the id of its last queued item, which the progress listener waits for.
     */
    int utteranceId=1;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Preferences are fetched again on every start, before the early return, so a repeated
        // start still refreshes this reference.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(tts!=null)   //already started: everything below is registered once
            return START_STICKY;

        tts=new TextToSpeech(this, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // Set in the init callback whatever status value it reports, so readiness here
                // means only that initialisation has finished.
                ttsReady=true;
            }
        });

        //Register for phone state change
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        // From here on the listener's onCallStateChanged is called on each call state change until
        // onDestroy passes LISTEN_NONE.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        //Register for SMS receiver
        smsReceiver = new SmsReceiver();
        smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Registered at runtime rather than in a manifest, so SMS are only announced while this
        // service instance is alive.
        registerReceiver(smsReceiver, smsFilter);

        hideReceiver = new HideReceiver();
        // The "hide" action is sent by the utterance listener and handled by hideButton, so the
        // view change runs in onReceive, which for a receiver registered without a handler is on
        // the main thread.
        registerReceiver(hideReceiver,new IntentFilter("hide"));

        //Overlay pause button, created hidden
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE puts the image above ordinary app windows, including the incoming call
        // screen, so it can be tapped while a call rings.
        layoutParams.type=WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL passes touches outside the image through to the windows below, and
        // NOT_FOCUSABLE keeps key input away from the overlay.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        //-----------------------------------------------------

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        pauseButton = new ImageView(this);
        pauseButton.setImageResource(R.drawable.silent);
        pauseButton.setOnClickListener(this);
        // The view is added exactly once and afterwards only switched between GONE and VISIBLE,
        // which keeps the single removeView in onDestroy matched to this addView.
        windowManager.addView(pauseButton, layoutParams);
        pauseButton.setVisibility(View.GONE);
        windowManager.updateViewLayout(pauseButton, layoutParams);

        return START_STICKY;
    }


    private boolean isWithinTimer(){
        // With the timer disabled every time counts as allowed, so this returns true straight
        // away.
        if(prefs.getBoolean("timer_status", false)){
            now = Calendar.getInstance();

            startHour=prefs.getInt("start_hour", 0);
            endHour=prefs.getInt("end_hour", 0);
            startMinute=prefs.getInt("start_min", 0);
            endMinute=prefs.getInt("end_min", 0);

            // Both bounds are today's date with the stored hour and minute and seconds zeroed;
            // milliseconds are left as they are.
            startTime = Calendar.getInstance();
            endTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, startHour);
            startTime.set(Calendar.MINUTE,startMinute);
            startTime.set(Calendar.SECOND,0);
            endTime.set(Calendar.HOUR_OF_DAY, endHour);
            endTime.set(Calendar.MINUTE,endMinute);
            endTime.set(Calendar.SECOND,0);

            if(endTime.compareTo(startTime)<0){ //endtime<starttime - the period runs past midnight, so end time belongs to the next day
                endTime.add(Calendar.DATE, 1);
                if(now.before(startTime)){ //only times after midnight belong to the next day
                    now.add(Calendar.DATE, 1);
                }
                Log.d("application", "time updated");
            }

            Log.d("Calendar values", "timer " + startTime.toString() + " " + now.toString() + " " + endTime.toString());

            // Example with start 22:00 and end 06:00: end becomes tomorrow 06:00; at 02:00 now is
            // before today's 22:00, so it moves to tomorrow 02:00 and falls inside; at 23:00 now
            // stays today and also falls inside; at 12:00 now moves to tomorrow noon, after the
            // end, so this returns false.
            if (now.after(startTime) && now.before(endTime)) {
                Log.d("application", "timer within time limits");
                return true;
            } else
                return false;
        }else
            return true;
    }



    private boolean isRingerModeAllowed(){

        final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentRingerMode;

        // The stored values map to the codes below: 1 for normal, 2 for silent, 3 for vibrate.
        int selectedMode=Integer.parseInt(prefs.getString("setting", "1"));      //setting data is a String type hence converting it

        // Any other ringer mode maps to -1, which no stored setting equals, so the check fails.
        if(mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL)
            currentRingerMode=1;
        else if(mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT)
            currentRingerMode=2;
        else if(mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE)
            currentRingerMode=3;
        else
            currentRingerMode=-1;

        // Only an exact match passes, so choosing normal means nothing is announced while the
        // phone is on vibrate.
        if(selectedMode==currentRingerMode)
            return true;
        return false;
    }

    @Override
    public void onDestroy(){ // if service closed
        super.onDestroy();
        // The receivers, the call listener and the overlay exist only if onStartCommand ran its
        // full setup, which is exactly when tts is non-null.
        if(tts!=null){
            tts.stop();
            tts.shutdown();
            Log.d("tts", "TTS Destroyed");
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            unregisterReceiver(smsReceiver);
            unregisterReceiver(hideReceiver);
            windowManager.removeView(pauseButton);
        }
    }


    @Override
    public void onClick(View view) {     // When pause button clicked

        // A tap both hides the overlay and clears the whole speech queue, including any remaining
        // repeats.
        pauseButton.setVisibility(View.GONE);
        windowManager.updateViewLayout(pauseButton, layoutParams);
        stopSpeech();

    }

    class HideReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            hideButton();
        }
    }

    void hideButton(){
        try{
            // isShown keeps a hide broadcast or a call-state change from stopping speech when no
            // announcement is on screen; any exception in the view update is caught and only
            // printed.
            if (pauseButton.isShown()) {
                pauseButton.setVisibility(View.GONE);
                windowManager.updateViewLayout(pauseButton, layoutParams);
                stopSpeech();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    void setUtteranceListener(){
        Log.d("", "inside stop tts build=" + Build.VERSION.SDK_INT);
        // API levels from ICE_CREAM_SANDWICH_MR1 up get UtteranceProgressListener; older ones fall
        // back to OnUtteranceCompletedListener, and both apply the same last-id test.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            Log.d("", "if");
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                    Log.d("", "onstart");
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d("", "onerror");
                }

                @Override
                public void onDone(String id) {
                    Log.d("", "onDone id=" + id + " uid=" +  utteranceId);
                    // Compares against the last id handed out, so only the final queued item of
                    // the latest SMS announcement sends the broadcast; with a known sender,
                    // message reading on and one repeat, ids 1 to 5 are queued, utteranceId ends
                    // at 6, and only the item with id 5 matches.
                    if(id.equals(String.valueOf(utteranceId-1))) {
                        Intent i = new Intent("hide");
                        sendBroadcast(i);
                    }
                }
            });
        } else{
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String id) {
                    if(id.equals(String.valueOf(utteranceId-1))) {
                        Intent i = new Intent("hide");
                        sendBroadcast(i);
                    }
                }
            });
        }
    }

    class CallStateListener extends PhoneStateListener {
        private String callerName;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Idle and off-hook are always handled so speech stops when a call ends or is
            // answered; ringing is announced only inside the timer window and the chosen ringer
            // mode.
            if(state!=TelephonyManager.CALL_STATE_RINGING || (isWithinTimer() && isRingerModeAllowed())){       //Only announce within the set time period and ringer mode; always stop
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                    case TelephonyManager.CALL_STATE_OFFHOOK:  //call answered
                        stopSpeech();
                        // Calls queue their speech without utterance ids, so the hide broadcast
                        // never fires for them; this branch and the tap are what hide the button
                        // after a call.
                        hideButton();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING: //Phone ringing

                        //Fetch Name of caller using incoming number
                        ContentResolver contentResolver = getContentResolver();
                        // The number is URI-encoded before being appended to the contact filter
                        // URI, and the query asks for the display name column only.
                        Uri lookupuri = Uri.withAppendedPath(
                                PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(incomingNumber));


                        Cursor cursor = contentResolver.query(
                                lookupuri,
                                new String[]{PhoneLookup.DISPLAY_NAME},
                                null, null, null);

                        if(cursor != null){
                            // Only the first matching contact's display name is used when several
                            // contacts share the number.
                            if(cursor.moveToFirst()){       //if contact found
                                Log.d("", "if");
                                callerName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                                Toast.makeText(getApplicationContext(), "Incoming: " + callerName, Toast.LENGTH_SHORT).show();
                                announceCall(callerName, false);
                            } else {                        //number not found in contacts list
                                Log.d("", "1st else");
                                Toast.makeText(getApplicationContext(), "Incoming: " + incomingNumber, Toast.LENGTH_SHORT).show();
                                announceCall(incomingNumber, true);
                            }
                            cursor.close();
                        } else {                                        //Lookup failed, treat as unknown number
                            Log.d("", "2nd else icn=" + incomingNumber);
                            Toast.makeText(getApplicationContext(), "Incoming: " + incomingNumber, Toast.LENGTH_SHORT).show();
                            announceCall(incomingNumber, true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * The caller has already applied the timer, ringer-mode and smsAnnounce checks; this applies
     * the sender filter and the repeat count, then shows the button and installs the completion
     * listener that hides it again.
     */
    void announceSms(String sms, String sender, boolean unknownSender){

        if(ttsReady) {
            HashMap<String, String> utteranceParams = new HashMap<String, String>();
            // This id is taken even when message reading is off, so the first id of an
            // announcement may never be spoken.
            utteranceParams.put("utteranceId", "" + utteranceId++);

            // The message body is queued before the sender lines, and it is queued even when the
            // sender filter below skips the announcement, in which case no button is shown.
            if (prefs.getBoolean("smsRead", true)) {
                tts.speak(sms, TextToSpeech.QUEUE_ADD, utteranceParams);
            }

            if (!unknownSender) {

                if (prefs.getString("announceSms", "All").equals("Known Contacts only") || prefs.getString("announceSms", "All").equals("All")) {
                    Log.d("", "insidif loop value=" + Integer.parseInt(prefs.getString("smsAnnouncement", "1")));
                    // Each repeat queues prefix, name, postfix and a silence of
                    // delayAnnouncements, each with a fresh id, so smsAnnouncement set to 2 adds 8
                    // items after the body.
                    for (int j = 0; j < Integer.parseInt(prefs.getString("smsAnnouncement", "1")); j++) {
                        Log.d("","loop j=" +j  + " prefix=" + prefs.getString("knownsmsprefix", getString(R.string.text_msg_from)));
                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.speak(prefs.getString("knownsmsprefix", getString(R.string.text_msg_from)), TextToSpeech.QUEUE_ADD, utteranceParams);
                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.speak(sender, TextToSpeech.QUEUE_ADD, utteranceParams);
                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.speak(prefs.getString("knownsmspostfix", ""), TextToSpeech.QUEUE_ADD, utteranceParams);
                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.playSilence(Integer.parseInt(prefs.getString("delayAnnouncements", "0")), TextToSpeech.QUEUE_ADD, utteranceParams);
                    }
                    showButton();
                    // Installed after the items are queued, and the listener reads the field
                    // utteranceId when called, so it tracks the newest announcement.
                    setUtteranceListener();
                }
            } else {
                Log.d("", "else");

                if (prefs.getString("announceSms", "All").equals("Unknown Contacts only") || prefs.getString("announceSms", "All").equals("All")) {
                    Log.d("", "insidelseif");
                    for (int j = 0; j < Integer.parseInt(prefs.getString("smsAnnouncement", "1")); j++) {

                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.speak(prefs.getString("unknownsmsprefix", getString(R.string.text_msg_from)), TextToSpeech.QUEUE_ADD, utteranceParams);
                        // An unknown sender is spelled out one character per speak call, so "+12"
                        // is read as three separate items, each with its own id.
                        for (charIndex = 0; charIndex < sender.length(); charIndex++) {                      //Reading Each Character of Unregistered Number One by One
                            utteranceParams.put("utteranceId", "" + utteranceId++);
                            tts.speak(sender.charAt(charIndex) + "", TextToSpeech.QUEUE_ADD, utteranceParams);
                        }
                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.speak(prefs.getString("unknownsmspostfix", ""), TextToSpeech.QUEUE_ADD, utteranceParams);
                        utteranceParams.put("utteranceId", "" + utteranceId++);
                        tts.playSilence(Integer.parseInt(prefs.getString("delayAnnouncements", "0")), TextToSpeech.QUEUE_ADD, utteranceParams);
                    }
                    showButton();
                    setUtteranceListener();
                }
            }
        }
    }

    /**
     * Speech goes on the queue with QUEUE_ADD and null params, so it plays after anything already
     * queued and carries no utterance id.
     */
    void announceCall(String number, boolean unknown){

        Log.d("", "incoming call");
        if(ttsReady) {
            if (!unknown) {             // if  known number
                Log.d("", "known");
                if (prefs.getString("announceCallers", "All").equals("Known Contacts only") || prefs.getString("announceCallers", "All").equals("All")) {
                    Log.d("", "inside side");

                    // Each repeat queues prefix, name, postfix and a silence; with the default of
                    // 20 repeats and delay 0 that is 80 queue entries, stopped early only by a tap
                    // or a call-state change.
                    for (int i = 0; i < Integer.parseInt(prefs.getString("callerAnnouncement", "20")); i++) {    //Announce caller name or number for several times as set by user
                        Log.d("", "inside for");
                        tts.speak(prefs.getString("knowncallprefix", getString(R.string.incoming_call_from)), TextToSpeech.QUEUE_ADD, null);
                        tts.speak(number, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(prefs.getString("knowncallpostfix", ""), TextToSpeech.QUEUE_ADD, null);
                        tts.playSilence(Integer.parseInt(prefs.getString("delayAnnouncements", "0")), TextToSpeech.QUEUE_ADD, null);

                        Log.d("pref", number);
                    }
                    showButton();
                }

            } else {    //If number is not in contacts list

                if (prefs.getString("announceCallers", "All").equals("Unknown Contacts only") || prefs.getString("announceCallers", "All").equals("All")) {
                    // Unknown callers always get four repeats; the callerAnnouncement preference
                    // is not read on this branch.
                    for (int j = 0; j < 4; j++) {
                        tts.speak(prefs.getString("unknowncallprefix", getString(R.string.unknown_call_from)), TextToSpeech.QUEUE_ADD, null);
                        // Example for number "555" with delay 500: each repeat queues the prefix,
                        // three single-digit items, the postfix and 500 ms of silence, so four
                        // repeats queue 24 entries.
                        for (charIndex = 0; charIndex < number.length(); charIndex++) {      //Reading Each Character of Unregistered Number One by One
                            tts.speak(number.charAt(charIndex) + "", TextToSpeech.QUEUE_ADD, null);
                        }
                        tts.speak(prefs.getString("unknowncallpostfix", ""), TextToSpeech.QUEUE_ADD, null);
                        tts.playSilence(Integer.parseInt(prefs.getString("delayAnnouncements", "0")), TextToSpeech.QUEUE_ADD, null);
                    }
                    showButton();
                }
            }
        }
    }

    /**
     * With the pause_button preference off the overlay stays hidden, and speech can then only be
     * cut short by a call-state change.
     */
    void showButton(){
        if (prefs.getBoolean("pause_button", true)) {
            pauseButton.setVisibility(View.VISIBLE);
            windowManager.updateViewLayout(pauseButton, layoutParams);
        }
    }

    private void stopSpeech() {
        tts.stop();
    }

    private class SmsReceiver extends BroadcastReceiver
    {
        private final String tag = getClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // SMS announcements need the same timer and ringer-mode checks as calls, plus the
            // smsAnnounce preference, which defaults to off.
            if(isWithinTimer() && isRingerModeAllowed() && prefs.getBoolean("smsAnnounce", false)){
                // Get the SMS message.
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs;
                String msg_from;
                String msg_name;
                if (bundle != null) {
                    // The broadcast carries its raw PDUs under "pdus"; each one is parsed into its
                    // own message, so a body split across several PDUs is announced once per part.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String msg = msgs[i].getMessageBody();
                        msg_from = msgs[i].getOriginatingAddress();

                        //Get Sender Name from Phone Number
                        ContentResolver contentResolver = getContentResolver();
                        Uri lookupuri = Uri.withAppendedPath(
                                PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(msg_from));

                        Cursor cursor = contentResolver.query(
                                lookupuri,
                                new String[]{PhoneLookup.DISPLAY_NAME},
                                null, null, null);
                        // As with calls, a null cursor and a lookup with no match both lead to the
                        // sender being read out character by character.
                        if(cursor != null){
                            if(cursor.moveToFirst()){
                                msg_name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                                announceSms(msg, msg_name, false);
                            } else {
                                announceSms(msg, msg_from, true);
                            }
                            cursor.close();
                        } else {
                            announceSms(msg, msg_from, true);
                        }
                    }
                }
            }
        }
    }
}
