/*
 * Opens the share screen for one picture. createIntent packs the picture and three flags into the
 * intent, and onCreate adds ShareFragment once under a fixed tag. Permission results are passed on
 * to the fragment found by that tag.
 */
package com.norlalor.peppo8.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norlalor.peppo8.fragment.ShareFragment;

import data.ColoringCollection;

/**
 * The share screen: hosts ShareFragment and hands it the storage permission result.
 */
public class ShareActivity extends FragmentActivity {

    /**
     * Shared by the add in onCreate and the lookup in onRequestPermissionsResult; the two must
     * match.
     */
    private static final String TAG_SHARE = "fragment_share";

    /**
     * Each flag is stored as given under its own string key, and the collection travels as a
     * Serializable extra.
     */
    public static Intent createIntent(Context context, ColoringCollection collection, boolean startedGallery, boolean startedOnlyShare, boolean isEmpty) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("EXTRA_COLLECTION_OBJECT", collection);
        intent.putExtra("EXTRA_STARTED_GALLERY", startedGallery);
        intent.putExtra("EXTRA_STARTED_ONLY_SHARE", startedOnlyShare);
        intent.putExtra("EXTRA_IS_EMPTY", isEmpty);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: a recreated activity gets its fragment back from the fragment
        // manager, and a second add would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShareFragment(), TAG_SHARE).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ShareFragment asks through ActivityCompat, so the result arrives here and not at the
        // fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_SHARE);
        // With no fragment under the tag, the result is dropped.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
