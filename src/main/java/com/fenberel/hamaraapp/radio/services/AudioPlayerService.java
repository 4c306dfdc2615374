/*
 * Plays stations from the shared MyApplication.playlist through one MediaPlayer, and is driven
 * only by action intents sent to onStartCommand. The static currentIndex selects the station that
 * play() loads, and other classes can read it and the static player. Playback is asynchronous:
 * play() resets the player and calls prepareAsync, then onPrepared starts it and broadcasts
 * "updateprogress", and onCompletion moves on to the next station. An ongoing notification is
 * shown while a station is loading or playing, and index changes are broadcast as "update".
 */
package com.fenberel.hamaraapp.radio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.radio.AudioPlayerActivity;
import com.fenberel.hamaraapp.radio.RadioStation;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.io.IOException;

public class AudioPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * This field is static so other classes can reach the player, and it is replaced each time
     * onCreate runs.
     */
    public static MediaPlayer mediaPlayer = null;
    public static int currentIndex = -1;
    /**
     * Set to null by stopPlayback, which tells resumePlayback to reload the station rather than
     * call start().
     */
    public RadioStation currentStation;
    NotificationManager notificationManager;

    public AudioPlayerService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.fenberel.hamaraapp.radio.action.TOGGLE_PLAYBACK")) {
            togglePlayback();
        } else if (action.equals("com.fenberel.hamaraapp.radio.action.PLAY")) {
            play();
        } else if (action.equals("com.fenberel.hamaraapp.radio.action.PAUSE")) {
            pause();
        } else if (action.equals("com.fenberel.hamaraapp.radio.action.NEXT")) {
            playNext();
        } else if (action.equals("com.fenberel.hamaraapp.radio.action.STOP")) {
            stopPlayback();
        } else if (action.equals("com.fenberel.hamaraapp.radio.action.RESUME")) {
            resumePlayback();
        } else if (action.equals("com.fenberel.hamaraapp.radio.action.PREVIOUS")) {
            playPrevious();
        }
        // If the process is killed, the service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    private void resumePlayback() {
        if (mediaPlayer != null) {
            // A stopped player has no prepared stream left to start, so the station is played
            // again.
            if (currentStation == null) {
                play();
                return;
            }
            mediaPlayer.start();
            RadioStation station = MyApplication.playlist.get(currentIndex);
            // The subtitle joins frequency and city with " | " only when both are non-empty. For
            // example, "98.3" and "City" give "98.3 | City", while "98.3" and "" give "98.3".
            showNotification(AudioPlayerService.this, station.name, station.frequency + (!station.city.isEmpty() && !station.frequency.isEmpty() ? " | " : "") + station.city);
        }
    }

    void playPrevious() {
        // Stepping back from index 0 gives -1, which fails the bounds check, so the index is reset
        // to 0 and broadcast without playing.
        currentIndex--;
        if (currentIndex < MyApplication.playlist.size() && currentIndex >= 0) {
            play();
            broadcastIndex(currentIndex);
        } else {
            currentIndex = 0;
            broadcastIndex(currentIndex);
        }
    }

    void playNext() {
        // With 3 stations at index 2, the index becomes 3, so it is clamped back to 2 and
        // broadcast without restarting playback.
        currentIndex++;
        if (currentIndex < MyApplication.playlist.size()) {
            play();
            broadcastIndex(currentIndex);
        } else {
            currentIndex = MyApplication.playlist.size()-1;
            broadcastIndex(currentIndex);
        }
    }

    void play() {
        AppUtils.log("PLAY radio");
        // currentIndex must be a valid index here. It starts at -1, so a PLAY command that arrives
        // before the index is set makes get() throw.
        final RadioStation station = MyApplication.playlist.get(currentIndex);
        this.currentStation = station;
        try {
            // reset() returns the player to its idle state, so setDataSource is allowed whatever
            // state the player was in before.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(station.url);
                // This returns at once, and playback starts later in onPrepared.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                cancelNotification();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelNotification();
            return;
        }
        // Shown only once the stream is being prepared; nothing claims to play after a failure.
        showNotification(AudioPlayerService.this, station.name, station.frequency + (!station.city.isEmpty() && !station.frequency.isEmpty() ? " | " : "") + station.city);
    }

    void stopPlayback() {
        if (mediaPlayer != null) {
            // A stopped player needs to be prepared again before it can start, so currentStation
            // is cleared to make a later resume call play().
            mediaPlayer.stop();
            currentStation = null;
        }
    }

    void pause() {
        // The notification is cleared even when nothing is playing.
        cancelNotification();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            resumePlayback();
        }
    }

    // Tells listening screens which station is now selected
    void broadcastIndex(int currentIndex) {
        // The broadcast is implicit, with the action "update" and the selected index in the
        // "index" extra.
        Intent intent = new Intent("update");
        intent.putExtra("index", currentIndex);
        sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // At the end of the list the index is stepped back, so it stays on the last valid entry.
        // For example, with 3 stations, 2 becomes 3 and then 2 again, and the notification is
        // cleared.
        currentIndex++;
        if (currentIndex < MyApplication.playlist.size()) {
            play();
        } else {
            currentIndex--;
            cancelNotification();
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            mp.start();
            // The duration is written into a static field on AudioPlayerActivity, and
            // "updateprogress" tells listeners to read it.
            AudioPlayerActivity.durationMs = mp.getDuration();
            sendBroadcast(new Intent("updateprogress"));
        }
    }

    public void showNotification(Context context, String title, String text) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing player screen instead of stacking a
                // new one, and FLAG_UPDATE_CURRENT refreshes the "force" extra on the existing
                // PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        new Intent(context, AudioPlayerActivity.class).putExtra("force", true)
                                .setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            // The notification is ongoing and not auto-cancelled, so it stays until
            // cancelNotification runs. An empty subtitle falls back to a fixed app label.
            Notification notification = new NotificationCompat.Builder(context)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(
                            R.drawable.siloute).setContentIntent(contentIntent).setStyle(new android.support.v7.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.radio)).setContentTitle("Playing - " + title).setAutoCancel(false).setContentText(TextUtils.isEmpty(text) ? "Hamara App - Online Fm" : text).setOngoing(true).build();
            // The fixed id 1 makes each call replace the previous notification rather than add a
            // new one.
            this.notificationManager.notify(1, notification);

    }

    public void cancelNotification() {
        // cancelAll removes every notification this app has posted, not only id 1.
        this.notificationManager.cancelAll();
    }
}
