package com.fenlator.newmeter;

import android.support.v7.app.AppCompatActivity;

/**
 * The Settings tab. Nothing in the app hands it anything or reads anything from it.
 */
public class SettingActivity extends AppCompatActivity {
}
