/*
 * Acts as a light by filling the window with a plain white view, raising only this window's
 * brightness to the maximum and keeping the display awake, all set once in onCreate.
 */
package com.fenberel.hamaraapp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * Torch for devices without a camera flash: a plain white screen at full brightness that stays on
 * until the user leaves it.
 */
public class FlashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View light = new View(this);
        light.setBackgroundColor(Color.WHITE);
        setContentView(light);

        // Brightness applies to this window only, so leaving the screen restores the user's level.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1f;
        getWindow().setAttributes(params);
        // Without this flag the screen would time out and go dark while the light is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
