package com.fenberel.hamaraapp.radio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Maps media button key codes to player service actions. A missing extra gives -1, which matches
 * no case, so nothing is sent.
 */
public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyCode = event == null ? -1 : event.getKeyCode();

        switch (keyCode) {
            // Headset hook and play/pause both map to toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                context.startService(new Intent("com.fenberel.hamaraapp.radio.action.TOGGLE_PLAYBACK").setPackage(context.getPackageName()));
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Intent i1 = new Intent("com.fenberel.hamaraapp.radio.action.PLAY");
                // setPackage makes the intent explicit, which startService requires from Android
                // 5.0 on.
                i1.setPackage(context.getPackageName());
                context.startService(i1);
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Intent i2 = new Intent("com.fenberel.hamaraapp.radio.action.PAUSE");
                i2.setPackage(context.getPackageName());
                context.startService(i2);
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                Intent i3 = new Intent("com.fenberel.hamaraapp.radio.action.STOP");
                i3.setPackage(context.getPackageName());
                context.startService(i3);
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Intent i4 = new Intent("com.fenberel.hamaraapp.radio.action.NEXT");
                i4.setPackage(context.getPackageName());
                context.startService(i4);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Intent i5 = new Intent("com.fenberel.hamaraapp.radio.action.PREVIOUS");
                i5.setPackage(context.getPackageName());
                context.startService(i5);
                break;
        }
    }
}
