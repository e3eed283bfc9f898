/*
 * Drives the app's main screen, where a bottom bar switches between a collections browser and a
 * saved-artwork gallery, and a rate tab opens a rating dialog instead of changing pages. Three
 * fields, navTab, contentLevel and category, hold the whole navigation state; click listeners, the
 * back button and activity results change them and then call refreshPage, which redraws the title
 * and shows at most one of three lists. The fragment is retained across configuration changes, so
 * onCreate sets that state and schedules a daily reminder once, while onCreateView and
 * onActivityCreated rebuild the views and reattach the kept adapters. Each launch also increments
 * a counter that decides when the rate tab may appear.
 */
package com.norlalor.peppo8.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import databinding.FragmentMainBinding;

import dialogs.CollectionDialog;
import dialogs.GalleryDialog;
import dialogs.RateDialog;

import app.picker.ChooserAdapter;
import app.picker.CollectionsAdapter;
import app.picker.GalleryAdapter;

import com.norlalor.peppo8.R;
import com.norlalor.peppo8.activity.ColoringActivity;
import com.norlalor.peppo8.activity.ShareActivity;

import services.ReminderService;

import java.util.Calendar;

import base.BaseFragment;

import prefs.AppLaunchStats;

import data.ArtworkFileStore;
import data.ColoringCollection;
import data.GalleryArtworkStore;
import data.PhotoCategory;

public class MainFragment extends BaseFragment {

    /**
     * Bottom-bar tab; only COLLECTIONS and GALLERY are passed to selectTab by this class, while
     * the rate tab click opens a dialog.
     */
    public enum NavTab {
        COLLECTIONS,
        RATE,
        GALLERY,
    }

    /**
     * Depth inside the collections tab: COLLECTION is the category list, PICTURE the pictures of
     * one category, GAME the level reached through OUR_GAMES.
     */
    public enum ContentLevel {
        COLLECTION,
        PICTURE,
        GAME,
    }

    private NavTab navTab;
    private AppLaunchStats launchTracker;

    private ContentLevel contentLevel;
    /**
     * Read by updateTitle and showPictures only while contentLevel is PICTURE; it starts as
     * ANIMALS and keeps the last choice after going back.
     */
    private PhotoCategory category;

    private FragmentMainBinding binding;
    private CollectionsAdapter categoryAdapter;
    private ChooserAdapter collectionAdapter;
    private GalleryAdapter galleryAdapter;

    /**
     * Category clicks route OUR_GAMES to the GAME level and every other category to PICTURE, then
     * store the choice and redraw.
     */
    private CollectionsAdapter.OnCollectionClickListener categoryListener = new CollectionsAdapter.OnCollectionClickListener() {
        @Override
        public void onCollectionSelected(final PhotoCategory selected) {
            runSafely(new Runnable() {
                @Override
                public void run() {
                    try {
                        getActivity();
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    }
                    if (selected == PhotoCategory.OUR_GAMES) {
                        contentLevel = ContentLevel.GAME;
                    } else {
                        contentLevel = ContentLevel.PICTURE;
                    }
                    category = selected;


                    refreshPage();
                }
            });
        }
    };

    /**
     * A picture click opens the coloring screen directly unless a saved artwork exists, in which
     * case a dialog offers continue, share or restart first.
     */
    private ChooserAdapter.OnChooserItemListener collectionListener = new ChooserAdapter.OnChooserItemListener() {
        @Override
        public void onItemSelected(final ColoringCollection collection) {
            runSafely(new Runnable() {
                @Override
                public void run() {
                    // A saved artwork exists: let the user continue, share or restart it
                    if (ArtworkFileStore.findSaved(getContext(), collection) != null) {
                        CollectionDialog dialog = CollectionDialog.newInstance(collection);
                        dialog.setListener(new CollectionDialog.Listener() {
                            @Override
                            public void onContinue() {
                                // Request code 412 is the one onActivityResult answers by
                                // redrawing the pictures list.
                                startActivityForResult(ColoringActivity.createIntent(getContext(), collection, false), 412);
                            }

                            @Override
                            public void onShare() {
                                // Code 194 has no branch in onActivityResult, so returning from
                                // sharing changes nothing here.
                                startActivityForResult(ShareActivity.createIntent(getContext(), collection, false, true, false), 194);
                            }

                            @Override
                            public void onRestart() {
                                // Restart differs from continue only in this deletion, which runs
                                // before the coloring screen opens so it finds no saved work.
                                ArtworkFileStore.deleteSaved(getContext(), collection);
                                startActivityForResult(ColoringActivity.createIntent(getContext(), collection, false), 412);
                            }
                        });
                        dialog.show(getFragmentManager().beginTransaction(), "dialog_collection");
                    } else {
                        startActivityForResult(ColoringActivity.createIntent(getContext(), collection, false), 412);
                    }
                }
            });

        }
    };

    private ChooserAdapter.OnChooserItemListener noOpListener = new ChooserAdapter.OnChooserItemListener() {
        @Override
        public void onItemSelected(ColoringCollection collection) {
            runSafely(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Gallery items always go through a dialog offering edit, share or delete.
     */
    private GalleryAdapter.OnGalleryItemListener galleryListener = new GalleryAdapter.OnGalleryItemListener() {
        @Override
        public void onItemSelected(final ColoringCollection collection) {
            runSafely(new Runnable() {
                @Override
                public void run() {
                    GalleryDialog dialog = GalleryDialog.newInstance(collection);
                    dialog.setListener(new GalleryDialog.Listener() {
                        @Override
                        public void onEdit() {
                            // The true flag here, unlike the false used from the pictures list, is
                            // what separates editing a gallery artwork from starting a picture;
                            // code 232 makes onActivityResult reload the gallery.
                            startActivityForResult(ColoringActivity.createIntent(getContext(), collection, true), 232);
                        }

                        @Override
                        public void onShare() {
                            startActivityForResult(ShareActivity.createIntent(getContext(), collection, true, true, false), 314);
                        }

                        @Override
                        public void onDelete() {
                            GalleryArtworkStore.delete(getContext(), collection);
                            // Reloads the adapter so the deleted artwork leaves the visible list
                            // at once.
                            galleryAdapter.changeContext(getContext());
                        }
                    });
                    dialog.show(getFragmentManager().beginTransaction(), "dialog_gallery");
                }
            });

        }
    };

    public MainFragment() {
    }

    /**
     * Must run after onCreate, since it reads launchTracker, and before the first refreshPage; all
     * three lists start hidden so refreshPage decides which one appears.
     */
    private void initViews() {
        binding.collectionsList.setHasFixedSize(true);
        binding.collectionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.collectionsList.setVisibility(View.GONE);

        binding.picturesList.setHasFixedSize(true);
        binding.picturesList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.picturesList.setVisibility(View.GONE);

        binding.galleryList.setHasFixedSize(true);
        binding.galleryList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.galleryList.setVisibility(View.GONE);

        binding.collectionsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(NavTab.COLLECTIONS);
            }
        });

        binding.rateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateDialog dialog = RateDialog.newInstance();
                dialog.setListener(new RateDialog.Listener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onRate() {
                        // Marked rated before the store opens, so even if the intent fails the tab
                        // is hidden the next time onResume runs.
                        launchTracker.setRated(true);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The market: scheme needs an app that handles it; without one
                            // startActivity throws, and the catch keeps the click from crashing
                            // the screen.
                            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("error", e.toString());
                        }
                    }
                });
                dialog.show(getFragmentManager().beginTransaction(), "dialog_rate");
            }
        });

        binding.galleryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(NavTab.GALLERY);
            }
        });

        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment.this.onBackPressed();
            }
        });
        // The tab appears only from the fourth counted launch on and never once rated: a count of
        // 3 hides it, a count of 4 with isRated false leaves it visible.
        if(launchTracker.getLaunchCount() < 4 || launchTracker.isRated()) {
            binding.rateTab.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter is created once and kept across view rebuilds; later calls only ask it to rebind
     * its rows.
     */
    private void showCollections() {
        if (categoryAdapter == null) {
            categoryAdapter = new CollectionsAdapter(getContext(), categoryListener);

        } else {
            categoryAdapter.notifyDataSetChanged();
        }
        // After the retained fragment gets a fresh view, the new RecyclerView has no adapter, and
        // this check is what reattaches the kept one.
        if (binding.collectionsList.getAdapter() == null || !(binding.collectionsList.getAdapter() instanceof CollectionsAdapter)) {
            binding.collectionsList.setAdapter(categoryAdapter);
        }
        binding.collectionsList.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the category list, the pictures adapter is refreshed with the current category on
     * every call, so the same instance serves whichever category was chosen last.
     */
    private void showPictures() {
        if (collectionAdapter == null) {
            collectionAdapter = new ChooserAdapter(getContext(), collectionListener, category);

        } else {
            collectionAdapter.refresh(getContext(), collectionListener, category);
        }
        if (binding.picturesList.getAdapter() == null || !(binding.picturesList.getAdapter() instanceof ChooserAdapter)) {
            binding.picturesList.setAdapter(collectionAdapter);
        }
        binding.picturesList.setVisibility(View.VISIBLE);
    }

    /**
     * attach reloads the gallery adapter with the current context, so artworks saved or removed
     * since the last visit show up.
     */
    private void showGallery() {
        if (galleryAdapter == null) {
            galleryAdapter = new GalleryAdapter(getContext(), galleryListener);
        } else {
            galleryAdapter.attach(getContext(), galleryListener);
        }
        if (binding.galleryList.getAdapter() == null || !(binding.galleryList.getAdapter() instanceof GalleryAdapter)) {
            binding.galleryList.setAdapter(galleryAdapter);
        }
        binding.galleryList.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the header from the navigation state; the back button is shown only at the PICTURE and
     * GAME levels, since those are the only places where back stays inside the screen.
     */
    private void updateTitle() {
        switch (navTab) {
            case COLLECTIONS:
                switch (contentLevel) {
                    case COLLECTION:
                        binding.titleText.setText(getString(R.string.collections).toUpperCase());
                        binding.backButton.setVisibility(View.GONE);
                        break;
                    case PICTURE:
                        // A category with no case here leaves the previous title text in place
                        // while the back button still appears.
                        switch (category) {
                            case ANIMALS:
                                binding.titleText.setText(getString(R.string.category_animals).toUpperCase());
                                break;
                            case BIRDS:
                                binding.titleText.setText(getString(R.string.category_birds).toUpperCase());
                                break;
                            case BUTTERFLIES:
                                binding.titleText.setText(getString(R.string.category_butterflies).toUpperCase());
                                break;
                            case FLORAS:
                                binding.titleText.setText(getString(R.string.category_floras).toUpperCase());
                                break;
                            case FOOD:
                                binding.titleText.setText(getString(R.string.category_food).toUpperCase());
                                break;
                            case LOVE:
                                binding.titleText.setText(getString(R.string.category_love).toUpperCase());
                                break;
                            case MANDALAS:
                                binding.titleText.setText(getString(R.string.category_mandala).toUpperCase());
                                break;
                            case ORIENTAL:
                                binding.titleText.setText(getString(R.string.category_oriental).toUpperCase());
                                break;
                            case OWLS:
                                binding.titleText.setText(getString(R.string.category_owls).toUpperCase());
                                break;
                            case PATTERN:
                                binding.titleText.setText(getString(R.string.category_pattern).toUpperCase());
                                break;
                            case SEAWORLD:
                                binding.titleText.setText(getString(R.string.category_seaworld).toUpperCase());
                                break;
                            case ZODIAC:
                                binding.titleText.setText(getString(R.string.category_zodiac).toUpperCase());
                                break;
                        }
                        binding.backButton.setVisibility(View.VISIBLE);
                        break;
                    case GAME:
                        binding.titleText.setText(getString(R.string.category_games).toUpperCase());
                        binding.backButton.setVisibility(View.VISIBLE);
                        break;
                }

                break;
            case RATE:
                binding.titleText.setText(getString(R.string.rate).toUpperCase());
                binding.backButton.setVisibility(View.GONE);
                break;
            case GALLERY:
                binding.titleText.setText(getString(R.string.my_galery).toUpperCase());
                binding.backButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called by the on-screen back button and public for the host activity; it steps from PICTURE
     * or GAME up to COLLECTION and finishes the activity from any top-level page.
     */
    public void onBackPressed() {
        Log.e("onBackPressed", "active page=" + navTab);
        runSafely(new Runnable() {
            @Override
            public void run() {
                switch (navTab) {
                    case COLLECTIONS:
                        switch (contentLevel) {
                            case GAME:
                                contentLevel = ContentLevel.COLLECTION;
                                refreshPage();
                                // The pictures list is hidden at this point, so scrolling it to
                                // the top makes the next category opened start at its first row.
                                if (binding.picturesList.getAdapter() != null) {
                                    binding.picturesList.scrollToPosition(0);
                                }
                                break;
                            case PICTURE:
                                contentLevel = ContentLevel.COLLECTION;
                                refreshPage();
                                if (binding.picturesList.getAdapter() != null) {
                                    binding.picturesList.scrollToPosition(0);
                                }
                                break;
                            case COLLECTION:
                                getActivity().finish();
                                break;
                        }
                        break;
                    case RATE:
                        getActivity().finish();
                        break;
                    case GALLERY:
                        getActivity().finish();
                        break;
                }
            }
        });

    }

    /**
     * navTab must be set before refreshPage, which reads it; afterwards exactly one icon and label
     * get the selected look and the other two the unselected one.
     */
    public void selectTab(NavTab t) {
        navTab = t;
        refreshPage();

        switch (navTab) {
            case COLLECTIONS:
                binding.collectionsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_collections_selected));
                binding.rateIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_rate));
                binding.galleryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_gallery));

                binding.collectionsLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_selected));
                binding.rateLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_unselected));
                binding.galleryLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_unselected));
                break;
            case RATE:
                binding.collectionsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_collections));
                binding.rateIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_rate_selected));
                binding.galleryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_gallery));

                binding.collectionsLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_unselected));
                binding.rateLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_selected));
                binding.galleryLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_unselected));
                break;
            case GALLERY:
                binding.collectionsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_collections));
                binding.rateIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_rate));
                binding.galleryIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.main_icon_gallery_selected));

                binding.collectionsLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_unselected));
                binding.rateLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_unselected));
                binding.galleryLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.main_color_selected));
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated fresh on each view creation while the fragment itself is retained, so binding
        // always points at the current view.
        this.binding = FragmentMainBinding.inflate(inflater, DataBindingUtil.getDefaultComponent());
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // selectTab already calls refreshPage, so the page is drawn twice here; selectTab also
        // restores the highlighted tab after a recreation.
        selectTab(navTab);
        refreshPage();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields and adapters across configuration changes, so this method and the state
        // setup below run once per fragment, not per rotation.
        setRetainInstance(true);
        navTab = NavTab.COLLECTIONS;
        contentLevel = ContentLevel.COLLECTION;
        category = PhotoCategory.ANIMALS;
        launchTracker = new AppLaunchStats(getContext());
        // Counts how many times the fragment is created, which initViews and onResume compare
        // against 4.
        launchTracker.setLaunchCount(launchTracker.getLaunchCount() + 1);

        // Schedule a daily reminder at 17:30
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Seconds and milliseconds keep the current time's values, so the trigger lands within
            // the first minute after 17:30.
            cal.set(Calendar.HOUR_OF_DAY, 17);
            cal.set(Calendar.MINUTE, 30);
            // Once today's 17:30 has passed, the first reminder is tomorrow's.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

            AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // launch, and AlarmManager cancels an alarm for the same PendingIntent before setting
            // a new one, so launches replace the reminder rather than stacking more.
            PendingIntent pending = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), ReminderService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC does not wake a sleeping device; the alarm is delivered on the next wake-up.
            manager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);

        } catch (Exception ex) {
            Log.e("Error", ex.toString());
        }
    }

    /**
     * Repeats the rate-tab check from initViews because the tab can become invalid while paused,
     * for example after the user rates from the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        runSafely(new Runnable() {
            @Override
            public void run() {
                if(launchTracker.getLaunchCount() < 4 || launchTracker.isRated()) {
                    binding.rateTab.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Every list is hidden first, so at most one is visible afterwards; the GAME level and the
     * RATE tab match no show call and leave all three hidden.
     */
    public void refreshPage() {
        updateTitle();

        binding.collectionsList.setVisibility(View.GONE);
        binding.picturesList.setVisibility(View.GONE);
        binding.galleryList.setVisibility(View.GONE);

        switch (navTab) {
            case COLLECTIONS:
                switch (contentLevel) {
                    case COLLECTION:
                        showCollections();
                        break;
                    case PICTURE:
                        showPictures();
                        break;
                }
                break;
            case GALLERY:
                showGallery();
                break;
        }
    }

    /**
     * Only the two codes that can change what is listed are handled: 412 after coloring a picture
     * and 232 after editing a gallery artwork; 194, 314 and any other code do nothing beyond the
     * superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 412) {
            runSafely(new Runnable() {
                @Override
                public void run() {
                    if (collectionAdapter != null) {
                        collectionAdapter.notifyDataSetChanged();
                    }
                }
            });

            // Returns early so a 412 result never reaches the gallery branch below.
            return;
        }

        if (requestCode == 232) {
            runSafely(new Runnable() {
                @Override
                public void run() {
                    // The adapter can still be null if the gallery tab was never opened, and then
                    // there is nothing to reload.
                    if (galleryAdapter != null) {
                        galleryAdapter.attach(getContext(), galleryListener);
                    }
                }
            });
        }
    }
}
