package com.norlalor.peppo8.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.norlalor.peppo8.fragment.MainFragment;

/**
 * The launcher: hosts MainFragment and hands the back key to it.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG_MAIN = "fragment_main";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so it is added only on the first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment(), TAG_MAIN).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // MainFragment steps back inside its tabs and finishes the activity at the top level.
        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAIN);
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
