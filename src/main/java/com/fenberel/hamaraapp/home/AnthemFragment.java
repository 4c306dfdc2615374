/*
 * Plays the app's bundled national anthem and lets the user install the same audio as the device
 * ringtone. onCreateView binds the three views, and onActivityCreated then wires two taps to them:
 * the play button drives one lazily created MediaPlayer through play, pause and resume, and the
 * ringtone button asks for confirmation and then copies the raw resource to external storage. The
 * copy is registered in MediaStore, and its new content URI is written as the default ringtone.
 * The player field is shared by the click handler, the completion callback and onDestroy, which
 * releases it.
 */
package com.fenberel.hamaraapp.home;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AnthemFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    ImageView ringtoneButton;
    ImageView playButton;
    TextView titleView;
    MediaPlayer player;

    /**
     * Starts the system-settings permission flow before the dialog shows, so the user can grant
     * write access while the dialog waits; the YES choice goes ahead either way.
     */
    private void confirmSetRingtone() {
        requestWriteSettingsPermission();

        new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to set National anthem as a ringtone ?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveAnthemAsRingtone();
                    }
                })
                .setNegativeButton("NO", null)
                .create().show();
    }

    private void saveAnthemAsRingtone() {
        AppUtils.trackEvent("National anthem", "Ringtone", "True");
        // Created on first use; later saves reuse the folder, and the output stream below
        // overwrites any earlier anthem.mp3.
        File audioDir = new File(Environment.getExternalStorageDirectory(), "/hamaraapp/Audio/");
        if (!audioDir.exists())
            audioDir.mkdirs();

        File ringtoneFile = new File(audioDir, "anthem.mp3");

        // Names the same raw resource that playAnthem resolves by name, so the ringtone and the
        // played audio are one file.
        Uri rawUri = Uri.parse("android.resource://"
                + getActivity().getPackageName() + "/raw/anthem");
        AppUtils.log("NationalAntem, uri = " + rawUri.toString());
        ContentResolver contentResolver = getActivity().getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            // If this throws, soundFile stays null, and createInputStream below then throws inside
            // the copy's try, which shows the failure toast and returns.
            soundFile = contentResolver.openAssetFileDescriptor(rawUri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Copy the bundled raw resource to external storage so MediaStore can index it. Both
        // streams are closed either way; closing the input also closes soundFile.
        try (FileInputStream in = soundFile.createInputStream();
             FileOutputStream out = new FileOutputStream(ringtoneFile)) {
            // Copies in 1024-byte chunks and writes only the bytes read; a 2500-byte file goes out
            // as 1024, 1024 and 452 bytes, and then read returns -1.
            byte[] buffer = new byte[1024];
            int read = in.read(buffer);

            while (read != -1) {
                out.write(buffer, 0, read);
                read = in.read(buffer);
            }
        } catch (Exception e) {
            // Without a whole copy there is nothing to register as the ringtone.
            Toast.makeText(getActivity(), "Could not set the ringtone", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("Home", "ringtonePath = " + ringtoneFile.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "anthem");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // Read after the copy has finished, so the size matches the bytes written.
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        // Marks the file as usable for ringtones, notifications, alarms and music alike.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        // Picks the MediaStore audio table that matches where the file's path lives.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        // Removes any earlier row for this path before inserting, so repeated saves keep one entry
        // per file path.
        contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=\"" + ringtoneFile.getAbsolutePath() + "\"", null);
        Uri newUri = contentResolver.insert(uri, values);

        try {
            // The ringtone is set both directly in Settings.System and through RingtoneManager.
            // A failed insert leaves newUri null, and toString() then throws before either is set.
            Settings.System.putString(contentResolver, Settings.System.RINGTONE, newUri.toString());
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);

            Toast.makeText(getActivity(), "National anthem is set as ringtone", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(getActivity(), "Could not set the ringtone", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Asks for WRITE_SETTINGS under request code 112 and, on the same call, opens the settings
     * screen; both happen only while the permission check fails.
     */
    public void requestWriteSettingsPermission() {
        if (!hasWriteSettingsPermission(getActivity())) {
            String[] permissions = {"android.permission.WRITE_SETTINGS"
            };
            ActivityCompat.requestPermissions(getActivity(), permissions, 112);
            openWriteSettingsScreen();
        }
    }

    /**
     * Opens the 'Can modify system settings' screen inside the Settings app
     * when the app may not yet write system settings.
     */
    public void openWriteSettingsScreen() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));

        // The per-app write-settings screen and Settings.System.canWrite exist only from API 23;
        // on older devices nothing is opened.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!(Settings.System.canWrite(getActivity()))) {
                startActivityForResult(intent, 200);
            }
        }
    }

    /**
     * Checks if the app has permission to write to device settings.
     * <p>
     * Settings can be modified if the app has the WRITE_SETTINGS permission.
     * </p>
     *
     * @param context App context.
     * @return True if the calling app can write to the settings, false otherwise.
     */
    public boolean hasWriteSettingsPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * MediaPlayer.create returns an already prepared player, so start can follow at once. The
     * field is set before starting, which makes the next tap take the pause branch, and the
     * completion listener restores the idle label and icon. Any exception is only printed.
     */
    public void playAnthem() {
        try {
            player = MediaPlayer.create(getActivity(), getResources().getIdentifier("anthem", "raw", getActivity().getPackageName()));
            player.setOnCompletionListener(this);
            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the click handler after the null check, so player is set here; the same
     * holds for resumeAnthem.
     */
    public void pauseAnthem() {
        player.pause();
    }

    public void resumeAnthem() {
        player.start();
    }

    /**
     * The views used here were found in onCreateView, which runs earlier in the fragment
     * lifecycle.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSetRingtone();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three states per tap: no player yet creates and starts one; a playing player is
                // paused; a paused or completed player is started again.
                if (player == null) {
                    playAnthem();
                    AppUtils.trackEvent("National anthem", "Play", "True");
                    titleView.setText("Anthem: Playing....");
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    if (player.isPlaying()) {
                        pauseAnthem();
                        AppUtils.trackEvent("National anthem", "Pause", "True");
                        titleView.setText("Anthem : Paused.");
                        playButton.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        resumeAnthem();
                        titleView.setText("Anthem: Playing....");
                        AppUtils.trackEvent("National anthem", "Play", "True");
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The completed player is kept as it is: the next tap's start() plays it from the beginning.
        titleView.setText("Play National Anthem.");
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills the fields that onActivityCreated and the callbacks use; they are null until this
        // has run.
        View view = inflater.inflate(R.layout.fragment_nation_anthem, container, false);
        playButton = (ImageView) view.findViewById(R.id.play);
        titleView = (TextView) view.findViewById(R.id.title);
        ringtoneButton = (ImageView) view.findViewById(R.id.iv_setringtone);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Player stays null if play was never tapped, so there is nothing to stop or release.
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
}
