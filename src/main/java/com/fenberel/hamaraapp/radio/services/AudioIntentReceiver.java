/*
 * Turns media-button broadcasts, such as those from a headset or lock screen, into commands for
 * the audio service. The key code is read from the broadcast's KeyEvent extra, and each handled
 * code starts the service with an action string that AudioPlayerService.onStartCommand dispatches
 * on. Every command intent is limited to this app's package.
 */
package com.fenberel.hamaraapp.radio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // When the extra is missing, -1 is used, which matches no case, so no command is sent.
        int keyCode = event == null ? -1 : event.getKeyCode();

        switch (keyCode) {
            // The headset hook button and the play/pause key both send the toggle command.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // setPackage makes the intent explicit, because startService rejects implicit
                // service intents from Android 5.0 on.
                context.startService(new Intent("com.fenberel.hamaraapp.radio.action.TOGGLE_PLAYBACK").setPackage(context.getPackageName()));
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Intent playIntent = new Intent("com.fenberel.hamaraapp.radio.action.PLAY");
                playIntent.setPackage(context.getPackageName());
                context.startService(playIntent);
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Intent pauseIntent = new Intent("com.fenberel.hamaraapp.radio.action.PAUSE");
                pauseIntent.setPackage(context.getPackageName());
                context.startService(pauseIntent);
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                Intent stopIntent = new Intent("com.fenberel.hamaraapp.radio.action.STOP");
                stopIntent.setPackage(context.getPackageName());
                context.startService(stopIntent);
                break;

            // NEXT and PREVIOUS map to the service's steps through the shared playlist.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Intent nextIntent = new Intent("com.fenberel.hamaraapp.radio.action.NEXT");
                nextIntent.setPackage(context.getPackageName());
                context.startService(nextIntent);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Intent previousIntent = new Intent("com.fenberel.hamaraapp.radio.action.PREVIOUS");
                previousIntent.setPackage(context.getPackageName());
                context.startService(previousIntent);
                break;
        }
    }
}
