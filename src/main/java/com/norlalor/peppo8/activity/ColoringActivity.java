/*
 * Opens the colouring screen for one picture. createIntent packs the picture and a flag into the
 * intent. onCreate adds ColoringFragment once under a fixed tag, and the back key looks the
 * fragment up by that tag to ask it to quit.
 */
package com.norlalor.peppo8.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.norlalor.peppo8.fragment.ColoringFragment;

import data.ColoringCollection;

/**
 * The colouring screen: hosts ColoringFragment; the back key asks before quitting.
 */
public class ColoringActivity extends FragmentActivity {

    /**
     * Links the add in onCreate with the lookup in onBackPressed, so both must use this same
     * string.
     */
    private static final String TAG_COLORING = "fragment_coloring";

    /**
     * The collection goes as a Serializable extra, which ColoringCollection implements; the flag
     * is stored as given under its own key.
     */
    public static Intent createIntent(Context context, ColoringCollection collection, boolean startedFromGallery) {
        Intent intent = new Intent(context, ColoringActivity.class);
        intent.putExtra("EXTRA_COLLECTION_OBJECT", collection);
        intent.putExtra("EXTRA_STARTED_GALLERY", startedFromGallery);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment under its tag, so adding it
        // again would put a second copy on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ColoringFragment(), TAG_COLORING).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Quitting goes through ColoringFragment's confirm dialog, which saves and finishes.
        ColoringFragment fragment = (ColoringFragment) getSupportFragmentManager().findFragmentByTag(TAG_COLORING);
        // Without the fragment, the default back handling applies instead.
        if (fragment != null) {
            fragment.requestQuit();
        } else {
            super.onBackPressed();
        }
    }
}
