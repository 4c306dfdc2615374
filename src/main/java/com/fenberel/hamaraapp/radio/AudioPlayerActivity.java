/*
 * Player screen for the radio playlist, driven by static state that AudioPlayerService and
 * MyApplication share. It displays MyApplication.playlist at AudioPlayerService.currentIndex, and
 * it reads play state and position from AudioPlayerService.mediaPlayer. Button taps send PAUSE,
 * RESUME, NEXT or PREVIOUS action intents, limited to this package, to the service. Broadcasts
 * back from it either hide the loading spinner ("updateprogress") or redraw the station info
 * ("update"). The seek bar works in percent, and helper methods convert between that percent and
 * milliseconds in whole seconds.
 */
package com.fenberel.hamaraapp.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenberel.hamaraapp.MyApplication;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;
import com.fenberel.hamaraapp.radio.services.AudioPlayerService;
import com.fenberel.hamaraapp.utils.AppUtils;

public class AudioPlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Read by progressUpdater as the total length in milliseconds, both for the duration label and
     * for the percentage shown on the seek bar.
     */
    public static long durationMs;
    ImageView playButton;
    ImageView nextButton;
    ImageView previousButton;
    ImageView albumThumb;
    TextView songTitle;
    TextView albumTitle;
    TextView positionText;
    TextView durationText;
    SeekBar seekBar;
    boolean isPlaying = false;
    /**
     * Set from the "force" extra in onCreate. When true, finish brings MainActivity forward before
     * closing this screen.
     */
    boolean returnToMain = false;
    ProgressBar progressBar;
    /**
     * Hides the spinner that the next and previous buttons show while the service switches
     * stations.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.GONE);
        }
    };
    /**
     * Redraws the title, details and artwork when the service reports that the current station
     * changed.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNowPlaying();
        }
    };
    // Handler to update UI timer, progress bar etc,.
    private Handler progressHandler;

    /**
     * Shows the station at AudioPlayerService.currentIndex in MyApplication.playlist. That index
     * must be valid for that list.
     */
    private void updateNowPlaying() {
        RadioStation station = MyApplication.playlist.get(AudioPlayerService.currentIndex);
        setTitle(station.name);
        songTitle.setText(station.name);
        // The " | " separator appears only when both parts are non-empty. For example, "98.3" and
        // "City" give "98.3 | City", while "98.3" and "" give just "98.3".
        albumTitle.setText(station.frequency + (station.frequency.isEmpty() || station.city.isEmpty() ? "" : " | ") + station.city);

        // An exception thrown while starting the image load is logged, so the text set above still
        // stands. The radio placeholder shows until the image arrives.
        try {
            Picasso.with(this).load(station.imageUrl).placeholder(R.drawable.radio).into(albumThumb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    private void afterSeek() {
    }

    /**
     * Works in whole seconds. For example, a durationMs of 185500 at progress 50 gives durationSec
     * 185 and currentSec 92, so it returns 92000.
     */
    public int progressToPosition(int progress, int durationMs) {
        int durationSec = durationMs / 1000;
        double fraction = progress / 100.0;
        int currentSec = (int)(durationSec * fraction);
        return currentSec * 1000;
    }

    /**
     * Inverse of progressToPosition, truncated at each step. For example, 92500 ms of 185500 ms
     * gives 92 / 185 * 100 = 49.7, which returns 49. A duration under one second makes durationSec
     * 0, so the division gives NaN (returning 0) or Infinity (returning Integer.MAX_VALUE).
     */
    public int positionToProgress(long currentMs, long durationMs) {
        int durationSec = (int) (durationMs / 1000L);
        int currentSec = (int) (currentMs / 1000L);
        Double progress = currentSec / (double) durationSec * 100;
        return progress.intValue();
    }

    /**
     * Each run refreshes both time labels and the seek bar from the player's current position,
     * then posts itself again 500 ms later. It keeps repeating until removeCallbacks removes it
     * from progressHandler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final long currentPosition = AudioPlayerService.mediaPlayer.getCurrentPosition();
            durationText.setText(formatTime(durationMs));
            positionText.setText(formatTime(currentPosition));
            int progress = positionToProgress(currentPosition, durationMs);
            seekBar.setProgress(progress);
            AppUtils.log(progress + "Progress");
            progressHandler.postDelayed(this, 500);
        }
    };

    /**
     * Minutes are not zero-padded, but seconds are. For example, 3725000 ms gives 1 hour, 2
     * minutes and 5 seconds, which formats as "1:2:05", and 65000 ms gives "1:05".
     */
    public String formatTime(long millis) {
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis% (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) (millis % (1000 * 60 * 60) % (1000 * 60) / 1000);

        return ((hours > 0) ? hours + ":" : "") + minutes + ":" + ((seconds < 10) ? "0" + seconds : "" + seconds);
    }

    @Override
    public void finish() {
        // Starting MainActivity with NEW_TASK and CLEAR_TOP first means that leaving the player
        // lands on the main screen rather than on whatever launched it.
        if (returnToMain) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            super.finish();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Radio");

        AdView adView = (AdView) findViewById(R.id.adView);
        // An ad is requested only when a network is available. Otherwise its space is hidden.
        if (AppUtils.isNetworkAvailable(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar)findViewById(R.id.pg);
        registerReceiver(progressReceiver, new IntentFilter("updateprogress"));
        registerReceiver(updateReceiver, new IntentFilter("update"));

        returnToMain = getIntent().getBooleanExtra("force", false);

        songTitle = (TextView) findViewById(R.id.song_title);
        albumThumb = (ImageView) findViewById(R.id.album_thumb);
        albumTitle = (TextView) findViewById(R.id.album_title);
        playButton = (ImageView) findViewById(R.id.play);
        previousButton = (ImageView) findViewById(R.id.previous);
        nextButton = (ImageView) findViewById(R.id.next_btn);
        progressHandler = new Handler();

        // If reading the player's state throws, onCreate returns here. In that case no button has
        // a click listener and the station info is never filled in.
        try {
            isPlaying = AudioPlayerService.mediaPlayer.isPlaying();
        } catch (Exception e) {
            return;
        }
        updatePlayButton();

        // When audio is already playing, no load is pending, so the spinner is hidden at once.
        if (isPlaying) {
            progressBar.setVisibility(View.GONE);
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            updateNowPlaying();
        }

        /**
         *Listener for control button click, Play<>Pause
         **/
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Intent intent;
                // The choice follows the player's live state rather than the isPlaying field. The
                // icon flips right away, before the service acts on the intent.
                if (AudioPlayerService.mediaPlayer.isPlaying()) {
                    intent = new Intent("com.fenberel.hamaraapp.radio.action.PAUSE");
                    isPlaying = false;
                    updatePlayButton();
                } else {
                    intent = new Intent("com.fenberel.hamaraapp.radio.action.RESUME");
                    isPlaying = true;
                    updatePlayButton();
                }
                // Keeps the action intent within this app's package, so the app's own service
                // receives it.
                intent.setPackage(getPackageName());
                startService(intent);
            }
        });

        // next button click listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays until the service's "updateprogress" broadcast hides it.
                progressBar.setVisibility(View.VISIBLE);
                Intent intent = new Intent("com.fenberel.hamaraapp.radio.action.NEXT");
                intent.setPackage(getPackageName());
                startService(intent);
                // startService only queues the request, so this may still show the old station.
                // The "update" broadcast redraws the station info once the service has switched.
                updateNowPlaying();
            }
        });

        // previous button click listener
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                Intent intent = new Intent("com.fenberel.hamaraapp.radio.action.PREVIOUS");
                intent.setPackage(getPackageName());
                startService(intent);
                updateNowPlaying();
            }
        });

        updateNowPlaying();

        // Relies on the same valid-index rule as updateNowPlaying.
        AppUtils.logDebug("Audio player, playing: " + MyApplication.playlist.get(AudioPlayerService.currentIndex).name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections are consumed here.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receivers listen only while the screen
        // is in the foreground.
        unregisterReceiver(progressReceiver);
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(progressReceiver, new IntentFilter("updateprogress"));
        registerReceiver(updateReceiver, new IntentFilter("update"));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // remove updating handler
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // remove updating handler
        progressHandler.removeCallbacks(progressUpdater);

        // This local value, taken from the player, shadows the static durationMs for the seek
        // calculation.
        int durationMs = AudioPlayerService.mediaPlayer.getDuration();
        int newProgress = seekBar.getProgress();
        int positionMs = progressToPosition(newProgress, durationMs);

        // seek to that position
        AudioPlayerService.mediaPlayer.seekTo(positionMs);

        afterSeek();
    }
}
