/*
 * Drives the alarm raised when a child is left behind: a looping sound at full media volume,
 * optional vibration and torch blinking on timer threads, and a local notification. The sound,
 * vibration and flash choices are read from BabiDeviceManager.settings at each start. An atomic
 * flag pairs startAlarm with stopAlarm, so a second start while ringing, or a stop while silent,
 * does nothing. The flash timer reads the same flag under the instance lock.
 * sendRemoteNotification is separate: it calls a Firebase callable function once per associated
 * device token.
 */
package com.sollania.demoandroidservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlarmManager {
    /**
     * Created afresh by each startAlarm and released by stopAlarm, so it is only usable while the
     * alarm is on.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Whether the torch was last switched on; the flash timer and stopFlash read and write it
     * under the instance lock.
     */
    private boolean flashlightON = false;
    /**
     * Both timers stay null until the first alarm that uses them, then keep their last, cancelled
     * instance; stopAlarm cancels whichever is non-null.
     */
    private Timer flashTimer;
    private Timer vibrationTimer;

    /**
     * True from a successful startAlarm until the matching stopAlarm; compareAndSet makes each
     * transition happen once even when several threads call in.
     */
    private AtomicBoolean alarmState = new AtomicBoolean();

    public AlarmManager() {

        alarmState.set(false);

    }


    public void startAlarm(Context nativeScriptContext, String babyName, String location, String time) {
        // Only the call that flips the flag from false to true starts the alarm; repeated calls
        // while it rings are ignored.
        if (alarmState.compareAndSet(false, true)) {
            startAudioAlarm(nativeScriptContext);

            // A vibration or flash failure is only logged, so the sound and the notification still
            // go out.
            if (BabiDeviceManager.settings.getVibration())
                try {
                    startVibration(nativeScriptContext);
                } catch (Exception e) {
                    Log.e("ALARM_MANAGER", e.getMessage());
                }

            if (BabiDeviceManager.settings.getFlash())
                try {
                    startFlash(nativeScriptContext);
                } catch (Exception e) {
                    Log.e("ALARM_MANAGER", e.getMessage());
                }

            // Posted with id 500, which stopAlarm does not cancel; showNotification also removes
            // any connection notice with id 301 or 302.
            showNotification(nativeScriptContext, nativeScriptContext.getString(R.string.warning), babyName + " " +
                    nativeScriptContext.getString(R.string.hasBeenAbandonedAt) + ": " + location, 500);
        }
    }

    void stopAlarm(Context nativeScriptContext) {
        // Does nothing unless an alarm is on. The timers started by startAlarm are stopped even if
        // the vibration or flash setting was turned off meanwhile.
        if (alarmState.compareAndSet(true, false)) {//faccio lo switch atomico
            //tutto quello che ho scritto va fermato
            stopAudioAlarm();
            if (vibrationTimer != null)
                try {
                    stopVibration();
                } catch (Exception e) {
                    Log.e("ALARM_MANAGER", e.getMessage());
                }

            if (flashTimer != null)
                try {
                    stopFlash(nativeScriptContext);
                } catch (Exception e) {
                    Log.e("ALARM_MANAGER", e.getMessage());
                }

            // Clears the connection notices; the alarm notification with id 500 stays.
            NotificationManager notificationManager = nativeScriptContext.getSystemService(NotificationManager.class);
            notificationManager.cancel(301);
            notificationManager.cancel(302);
        }

    }

    private void startAudioAlarm(Context nativeScriptContext) {
        // The sound is chosen by the configured name; any other name falls back to the alarm clock
        // sound.
        if (BabiDeviceManager.settings.getAlarmName().equals("alarmClock"))
            mediaPlayer = MediaPlayer.create(nativeScriptContext, R.raw.alarmclock);
        else if (BabiDeviceManager.settings.getAlarmName().equals("ringingClock"))
            mediaPlayer = MediaPlayer.create(nativeScriptContext, R.raw.ringingclock);
        else if (BabiDeviceManager.settings.getAlarmName().equals("siren"))
            mediaPlayer = MediaPlayer.create(nativeScriptContext, R.raw.siren);
        else if (BabiDeviceManager.settings.getAlarmName().equals("loudAlarm"))
            mediaPlayer = MediaPlayer.create(nativeScriptContext, R.raw.loudalarm);
        else
            mediaPlayer = MediaPlayer.create(nativeScriptContext, R.raw.alarmclock);

        //AUDIO
        AudioManager audioManager = (AudioManager) nativeScriptContext.getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream, which MediaPlayer plays on by default, to its maximum; flags 0
        // shows no volume UI.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        mediaPlayer.setScreenOnWhilePlaying(true);
        // Looping keeps the sound going until stopAudioAlarm stops it.
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    void showNotification(Context nativeScriptContext, String title, String text, int id) {
        //notification
        Intent intent = null;
        // Tapping the notification opens the activity loaded by name through reflection.
        try {
            intent = new Intent(nativeScriptContext, Class.forName("com.tns.NativeScriptActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(nativeScriptContext, 0, intent, 0);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(nativeScriptContext, "connectChannel").setSmallIcon(R.drawable.icon).setContentIntent(pendingIntent).setContentTitle(title).setContentText(text);
        NotificationManager notificationManager = nativeScriptContext.getSystemService(NotificationManager.class);
        // Removing 301 and 302 first leaves only the newest of the connected, disconnected or
        // battery notices on screen.
        notificationManager.cancel(301);
        notificationManager.cancel(302);
        notificationManager.notify(id, notification.build());
    }

    private void startVibration(Context nativeScriptContext) {
        Vibrator v = (Vibrator) nativeScriptContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrationTimer = new Timer();
        // Starts at once and repeats every 500 ms with a 300 ms buzz, leaving a 200 ms pause. It
        // runs on the timer's own thread until stopVibration cancels it.
        vibrationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                v.vibrate(300);
            }
        }, 0, 500);
    }

    private void startFlash(Context nativeScriptContext) {
        flashTimer = new Timer();
        // Each 500 ms tick flips the torch, giving a 1 s on-off cycle that starts with on.
        flashTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The lock plus the flag check keep a tick that races with stopFlash from
                // relighting the torch after the alarm has ended.
                synchronized (AlarmManager.this) {
                    if (!alarmState.get())
                        return;
                    if (flashlightON) {
                        flashLightOff(nativeScriptContext);
                    } else {
                        flashLightOn(nativeScriptContext);
                    }
                }
            }
        }, 0, 500);
    }

    private void flashLightOn(Context nativeScriptContext) {
        CameraManager cameraManager = (CameraManager) nativeScriptContext.getSystemService(nativeScriptContext.CAMERA_SERVICE);

        try {
            // Uses the first camera the system lists. If access fails, flashlightON is left as it
            // was, so the next tick tries the same switch again.
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, true);
            flashlightON = true;
        } catch (CameraAccessException e) {
        }
    }

    private void flashLightOff(Context nativeScriptContext) {
        CameraManager cameraManager = (CameraManager) nativeScriptContext.getSystemService(nativeScriptContext.CAMERA_SERVICE);

        try {
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, false);
            flashlightON = false;
        } catch (CameraAccessException e) {
        }
    }

    private void stopAudioAlarm() {
        // The player is released after each alarm and never reused; startAudioAlarm creates a new
        // one.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    private void stopVibration() {
        vibrationTimer.cancel();
    }

    private synchronized void stopFlash(Context nativeScriptContext) {
        // Cancel first so no later tick turns the torch back on, then switch it off if the last
        // tick left it lit. A tick running now finishes first, and one that waited sees the alarm
        // off.
        flashTimer.cancel();
        if (flashlightON)
            flashLightOff(nativeScriptContext);
    }


    boolean getAlarmState() {
        return this.alarmState.get();
    }


    public void sendRemoteNotification(String title, String body) {
        // Sends one callable request per associated device token without waiting for or checking
        // the results; with no associated devices nothing is sent.
        for (String s : SQLiteManager.getAssociatedDevices()) {

            Map<String, String> data = new HashMap<>();
            data.put("token", s);
            data.put("title", title);
            data.put("body", body);
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("sendNotification")
                    .call(data);

        }
    }
}
