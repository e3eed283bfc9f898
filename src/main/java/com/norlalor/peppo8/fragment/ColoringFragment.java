/*
 * Runs the coloring screen. onCreate reads the collection from the launching intent, loads or
 * creates the paint layer, decodes the line art and background, and builds the fill engine and pan
 * detector; onCreateView inflates the main layout and both palette layouts; onActivityCreated then
 * wires the GL renderer, touch input, buttons and pager, so the three must run in that order. A
 * single tap is mapped from normalized -1..1 surface coordinates to a paint-bitmap pixel and
 * flood-filled with currentColor, with the undo and redo lists handed to the fill engine and a
 * redraw queued on the GL thread. Drags and pinches become pan and zoom values queued to the
 * renderer the same way. Three quick swatches, kept as (group, index) pairs and mirrored on both
 * palette layouts, take picks from the sliding palette pager, and the artwork is written to a
 * store on share or confirmed quit.
 */
package com.norlalor.peppo8.fragment;

import databinding.ColoringLayoutBinding;
import databinding.PaletteLayoutAltBinding;
import databinding.PaletteLayoutBinding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.ViewPager;

import app.picker.CollectionPagerAdapter;

import dialogs.ConfirmDialog;

import com.norlalor.peppo8.R;
import com.norlalor.peppo8.activity.ShareActivity;

import renderer.ColoringRenderer;


import java.util.ArrayList;
import java.util.List;

import base.BaseFragment;

import prefs.AppLaunchStats;

import fill.FillEngine;
import fill.FillStep;

import palette.PaletteData;

import data.ArtworkFileStore;
import data.ColoringCollection;
import data.GalleryArtworkStore;

/**
 * Main coloring screen. Owns the GL surface, palette UI (two layout variants
 * chosen via {@link AppLaunchStats}), gesture-based pan/zoom/fill input, and the
 * persistence lifecycle (save/restore, undo-redo, quit-to-gallery).
 */
public class ColoringFragment extends BaseFragment {

    // --- wiring ----------------------------------------------------------------
    private ColoringLayoutBinding binding;
    /**
     * Both palette variants are inflated and every swatch change updates both, though only one
     * root sits in paletteContainer at a time; the switch buttons swap which one is attached.
     */
    private PaletteLayoutBinding paletteBindingA;
    private PaletteLayoutAltBinding paletteBindingB;

    // --- picture state ---------------------------------------------------------
    private ColoringCollection collection;
    /**
     * Read from the launching intent in onCreate; it decides where the paint bitmap is loaded from
     * and which store saveArtwork writes to.
     */
    private boolean startedFromGallery;
    private AppLaunchStats launchStats;
    /**
     * Decoded in onCreate without density scaling and handed to both the renderer and the fill
     * engine.
     */
    private Bitmap lineArtBitmap;
    /**
     * Layer the fills write into. Blank layers are created at 1024x1024, the size fillAt assumes
     * when it maps a tap to a pixel. The same object goes to the renderer, the fill engine and the
     * stores, so each of them sees every fill.
     */
    private Bitmap paintBitmap;
    private Bitmap backgroundBitmap;

    // --- GL + interaction ------------------------------------------------------
    private boolean glReady = false;
    /**
     * Created in onActivityCreated, so it is null before that; onPause and onDestroyView check for
     * null before using it.
     */
    private ColoringRenderer renderer;
    /**
     * Created in onCreate and bound to the line art and paint bitmaps; used by fillAt and by the
     * undo and redo buttons.
     */
    private FillEngine fillEngine;
    /**
     * Built in onActivityCreated and fed only multi-finger events; its isInProgress state also
     * blocks panning, undo and redo during a pinch.
     */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector touchDetector;
    /**
     * Cumulative pinch zoom, clamped to 1.0..16.5 by onScale and sent to the renderer as the zoom
     * value; fillAt divides by it to map a tap back to bitmap space.
     */
    private float zoomLevel = 1.0f;
    /**
     * Zoom level at the end of the previous pinch; onScale measures the current gesture relative
     * to it and onScaleEnd refreshes it.
     */
    private float baseZoom = 1.0f;
    /**
     * Filled from the renderer in onPause and handed back to a new renderer in onActivityCreated;
     * because the instance is retained, it carries the view across a rotation.
     */
    private ViewState savedViewport = new ViewState();

    // --- palette state ---------------------------------------------------------
    // Primary, secondary and tertiary swatches as (group, index) pairs.
    private boolean useAltLayout;         // which of the two panels is active
    /**
     * ARGB color the next fill paints. fillAt compares the tapped pixel against it, so tapping an
     * area already in this color does nothing.
     */
    private int currentColor;
    /**
     * The primary group also decides which pager page opens first in setupPager.
     */
    private int primaryGroup;
    private int primaryIndex;             // index within that group
    private int secondaryGroup;
    private int secondaryIndex;
    private int tertiaryGroup;
    private int tertiaryIndex;

    // last swatch picked in the palette pager
    private int paletteGroup;
    /**
     * Passed to the pager adapter when it is built and updated by swatchListener on each pick.
     */
    private int paletteIndex;
    // Undo/redo stacks
    private ArrayList<FillStep> undoStack;
    /**
     * Neither list is pushed to directly here: fills, undo and redo hand them to FillEngine calls,
     * and this fragment only pops from them or clears redo. saveArtwork and the share button treat
     * an empty undoStack as nothing painted.
     */
    private ArrayList<FillStep> redoStack;
    /**
     * Null until setupPager runs, which is why selectSwatch and swatchListener check it.
     */
    private CollectionPagerAdapter paletteAdapter;
    /**
     * Page shown in the palette pager; kept in step by the arrow buttons and onPageSelected.
     */
    private int currentPage;
    /**
     * Set when a show or hide animation starts, not when it ends, so picks are ignored as soon as
     * the panel begins sliding out. setupPager reads it to restore the panel after the view is
     * rebuilt.
     */
    private boolean isPanelVisible;
    /**
     * True while a panel slide runs; showPanel and hidePanel do nothing while it is set, so taps
     * during the 350 ms animation can't start a second one. Cleared in each animation's
     * onAnimationEnd.
     */
    private boolean isAnimating;
    /**
     * Called by the pager adapter when a color is picked on one of its pages.
     */
    private CollectionPagerAdapter.SizeListener swatchListener =
            new CollectionPagerAdapter.SizeListener() {
                @Override
                public void onSwatchPicked(int group, int index) {
                    // Picks that arrive once the panel has started hiding are dropped.
                    if (isPanelVisible) {
                        paletteGroup = group;
                        paletteIndex = index;
                        // currentColor is set here and again by applyPaletteColor from the same
                        // pair, so the two agree.
                        currentColor = getPaletteColor(group, index);
                        applyPaletteColor(paletteGroup, paletteIndex);
                        // A pick closes the panel so the user can fill straight away.
                        hidePanel();
                        if (paletteAdapter != null) {
                            // Moves the adapter's highlight to the swatch just picked.
                            paletteAdapter.setPickedSwatch(group, index);
                        }
                    }
                }
            };

    /**
     * Whether the swatch at (group, index) gets the white outline drawn
     * around it.
     */
    private boolean isLightSwatch(int group, int index) {
        // Groups 0 through 9 each map to their own list of flags, in the same order as
        // getPaletteColor and setCategoryTitle; any other group takes a fallback list. The index
        // must lie inside the chosen list or get throws IndexOutOfBoundsException.
        List<Boolean> lg =
                group == 0 ? PaletteData.basicLight
                        : group == 1 ? PaletteData.flatLight
                                : group == 2 ? PaletteData.stoneLight
                                        : group == 3 ? PaletteData.dreamsLight
                                                : group == 4 ? PaletteData.ancientLight
                                                        : group == 5 ? PaletteData.flowersLight
                                                                : group == 6 ? PaletteData.beachLight
                                                                        : group == 7 ? PaletteData.metalLight
                                                                                : group == 8 ? PaletteData.glassLight
                                                                                        : group == 9 ? PaletteData.sunsetLight
                                                                                                : PaletteData.dreamsLight;
        return lg.get(index);
    }

    /**
     * Needs the bindings from onCreateView and launchStats from onCreate, so it runs from
     * onActivityCreated. The A and B blocks attach matching handlers, so whichever panel is
     * attached behaves the same.
     */
    private void setupSwatchButtons() {
        // Let the user toggle between the two palette layouts.
        paletteBindingA.switchLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips useAltLayout and stores the new value through launchStats, so the next
                // onCreate reads it back. Panel A's button always attaches panel B, and panel B's
                // button attaches panel A.
                launchStats.setAlternateLayout(useAltLayout = !useAltLayout);
                // The container is emptied first because a view can have only one parent; adding a
                // root that is still attached would throw IllegalStateException.
                binding.paletteContainer.removeAllViews();
                binding.paletteContainer.addView(paletteBindingB.getRoot(),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            }
        });
        paletteBindingB.switchLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchStats.setAlternateLayout(useAltLayout = !useAltLayout);
                binding.paletteContainer.removeAllViews();
                binding.paletteContainer.addView(paletteBindingA.getRoot(),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            }
        });

        // Tints the three quick swatches from their stored pairs; their outline frames are drawn
        // later by the selectSwatch(0) call in onActivityCreated.
        paletteBindingA.primarySwatch.setColorFilter(getPaletteColor(primaryGroup, primaryIndex));
        paletteBindingA.secondarySwatch.setColorFilter(getPaletteColor(secondaryGroup, secondaryIndex));
        paletteBindingA.tertiarySwatch.setColorFilter(getPaletteColor(tertiaryGroup, tertiaryIndex));
        paletteBindingA.primarySwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSwatch(0);
            }
        });
        paletteBindingA.secondarySwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSwatch(1);
            }
        });
        paletteBindingA.tertiarySwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSwatch(2);
            }
        });
        // Toggles by the panel's current visibility; while a slide is running, showPanel and
        // hidePanel ignore the tap.
        paletteBindingA.paletteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (binding.palettePanel.getVisibility() == View.VISIBLE) {
                    hidePanel();
                } else {
                    showPanel();
                }
            }
        });

        // Same tints and handlers for the other layout, so switching layouts shows the same
        // swatches.
        paletteBindingB.primarySwatch.setColorFilter(getPaletteColor(primaryGroup, primaryIndex));
        paletteBindingB.secondarySwatch.setColorFilter(getPaletteColor(secondaryGroup, secondaryIndex));
        paletteBindingB.tertiarySwatch.setColorFilter(getPaletteColor(tertiaryGroup, tertiaryIndex));
        paletteBindingB.primarySwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSwatch(0);
            }
        });
        paletteBindingB.secondarySwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSwatch(1);
            }
        });
        paletteBindingB.tertiarySwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSwatch(2);
            }
        });
        paletteBindingB.paletteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (binding.palettePanel.getVisibility() == View.VISIBLE) {
                    hidePanel();
                } else {
                    showPanel();
                }
            }
        });
    }

    /**
     * Wires undo, redo, quit and share; called once per view from onActivityCreated.
     */
    private void setupEditorActions() {
        // Undo: revert the last fill
        binding.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSafely(new Runnable() {
                    @Override
                    public void run() {
                        // Guard against interrupting a zoom gesture
                        if (scaleDetector != null && !scaleDetector.isInProgress()) {
                            // An empty or missing stack turns the tap into a no-op.
                            if (undoStack != null && undoStack.size() > 0) {
                                // Takes the most recent step, so undo goes back through the fills
                                // last-in, first-out.
                                FillStep undo = undoStack.remove(undoStack.size() - 1);
                                // Reverts at the step's seed point and color on the paint bitmap;
                                // redoStack is handed over here in the same way undoStack is
                                // handed to paintFill for new fills.
                                fillEngine.revertFill(undo.x, undo.y, undo.color, paintBitmap, null, redoStack);
                                // The pixels change on the UI thread; only the redraw request is
                                // queued onto the GL thread, where the renderer runs.
                                binding.surfaceView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.requestRedraw();
                                    }
                                });
                                fillEngine.commit();
                            }
                        }
                    }
                });
            }
        });
        // Redo: re-apply the last undone fill
        binding.redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSafely(new Runnable() {
                    @Override
                    public void run() {
                        // Guard against interrupting a zoom gesture
                        if (scaleDetector != null && !scaleDetector.isInProgress()) {
                            // Same stack guard as undo, on the redo list.
                            if (redoStack != null && redoStack.size() > 0) {
                                FillStep redo = redoStack.remove(redoStack.size() - 1);
                                // Re-runs the fill through paintFill with undoStack, the same call
                                // fillAt makes, but without clearing the redo list, so further
                                // redos stay available.
                                fillEngine.paintFill(redo.x, redo.y, redo.color, paintBitmap, undoStack);
                                binding.surfaceView.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.requestRedraw();
                                    }
                                });
                                fillEngine.commit();
                            }
                        }
                    }
                });
            }
        });
        // Quit back to the gallery (with confirmation)
        binding.quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSafely(new Runnable() {
                    @Override
                    public void run() {
                        showQuitDialog();
                    }
                });
            }
        });
        // Save, then open the share activity
        binding.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves as a non-quit save first, so artwork not started from the gallery goes
                // only to the file store here.
                saveArtwork(false);
                // The last argument is true when nothing has been painted (empty undo list) and
                // false otherwise.
                if (undoStack == null || undoStack.isEmpty()) {
                    startActivity(ShareActivity.createIntent(getContext(), collection, startedFromGallery, true, true));
                } else {
                    startActivity(ShareActivity.createIntent(getContext(), collection, startedFromGallery, true, false));
                }
            }
        });
    }

    /**
     * Builds the palette pager and its arrows; needs the bindings and palette state, so it runs
     * from onActivityCreated.
     */
    private void setupPager() {
        // The pager opens on the page of the primary color's group.
        currentPage = primaryGroup;
        paletteAdapter = new CollectionPagerAdapter(getChildFragmentManager(), swatchListener, paletteGroup, paletteIndex);
        binding.palettePager.setAdapter(paletteAdapter);
        binding.palettePager.setCurrentItem(currentPage);
        // The previous arrow is hidden on page 0 and the next arrow on the last page, getCount() -
        // 1; with 10 pages, page 9 hides next.
        if (currentPage == 0) {
            binding.previousButton.setVisibility(View.GONE);
        } else {
            binding.previousButton.setVisibility(View.VISIBLE);
        }
        if ((currentPage + 1) == binding.palettePager.getAdapter().getCount()) {
            binding.nextButton.setVisibility(View.GONE);
        } else {
            binding.nextButton.setVisibility(View.VISIBLE);
        }
        setCategoryTitle(currentPage);

        binding.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = binding.palettePager.getCurrentItem();
                // Both arrows check the bounds themselves, so a click during a page scroll can't
                // step past either end.
                if (currentPosition != 0) {
                    binding.palettePager.setCurrentItem(currentPosition - 1, true);
                    // currentPage is set right away; onPageSelected sets it again when the pager
                    // reports the new page.
                    currentPage = currentPosition - 1;
                    setCategoryTitle(currentPage);
                }
            }
        });
        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = binding.palettePager.getCurrentItem();
                if (currentPosition + 1 != binding.palettePager.getAdapter().getCount()) {
                    binding.palettePager.setCurrentItem(currentPosition + 1, true);
                    currentPage = currentPosition + 1;
                    setCategoryTitle(currentPage);
                }
            }
        });
        binding.palettePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes reach only this listener, so arrow visibility and the title are refreshed
                // here for every page change.
                currentPage = position;
                if (position == 0) {
                    binding.previousButton.setVisibility(View.GONE);
                } else {
                    binding.previousButton.setVisibility(View.VISIBLE);
                }
                if ((position + 1) == binding.palettePager.getAdapter().getCount()) {
                    binding.nextButton.setVisibility(View.GONE);
                } else {
                    binding.nextButton.setVisibility(View.VISIBLE);
                }
                setCategoryTitle(position);
            }
        });

        // Restores the panel state kept across a rebuilt view; a closed panel is hidden with no
        // animation.
        if (isPanelVisible) {
            showPanel();
        } else {
            binding.palettePanel.setVisibility(View.GONE);
        }
    }

    /** Resolves a palette (group, index) pair to its hex color from the static tables. */
    public int getPaletteColor(int palette, int index) {
        // Groups 0 through 9 pick their own list of color strings; any other value takes a
        // fallback list. Color.parseColor throws IllegalArgumentException on a string it can't
        // parse.
        List<String> pc =
                palette == 0 ? PaletteData.basicColors
                        : palette == 1 ? PaletteData.flatColors
                                : palette == 2 ? PaletteData.stoneColors
                                        : palette == 3 ? PaletteData.dreamsColors
                                                : palette == 4 ? PaletteData.ancientColors
                                                        : palette == 5 ? PaletteData.flowersColors
                                                                : palette == 6 ? PaletteData.beachColors
                                                                        : palette == 7 ? PaletteData.metalColors
                                                                                : palette == 8 ? PaletteData.glassColors
                                                                                        : palette == 9 ? PaletteData.sunsetColors
                                                                                                : PaletteData.stoneColors;
        return Color.parseColor(pc.get(index));
    }

    /**
     * Makes the tapped swatch active: index 0 is the primary (the color drawn
     * by the next fill), indexes 1 and 2 swap their color with the primary.
     */
    public void selectSwatch(int swatch) {
        // Tapping the primary only re-reads its color; the frames below are still redrawn, which
        // is why onActivityCreated calls selectSwatch(0) to draw the initial outlines.
        if (swatch == 0) {
            // Primary is already active; just restore its color.
            currentColor = getPaletteColor(primaryGroup, primaryIndex);
        } else {
            // Swap the tapped swatch with the primary color.
            int newColor;
            if (swatch == 1) {
                // The old primary color, still in currentColor, is painted into the tapped slot
                // before currentColor is replaced.
                paletteBindingA.secondarySwatch.setColorFilter(currentColor);
                paletteBindingB.secondarySwatch.setColorFilter(currentColor);
                newColor = getPaletteColor(secondaryGroup, secondaryIndex);
                currentColor = newColor;
                paletteBindingA.primarySwatch.setColorFilter(newColor);
                paletteBindingB.primarySwatch.setColorFilter(newColor);

                // Swaps the pairs with a temporary. For example, primary (0,13) and secondary
                // (0,3) become primary (0,3) and secondary (0,13) after tapping slot 1.
                int tg = secondaryGroup;
                int ti = secondaryIndex;
                secondaryGroup = primaryGroup;
                secondaryIndex = primaryIndex;
                primaryGroup = tg;
                primaryIndex = ti;
            } else {
                paletteBindingA.tertiarySwatch.setColorFilter(currentColor);
                paletteBindingB.tertiarySwatch.setColorFilter(currentColor);
                newColor = getPaletteColor(tertiaryGroup, tertiaryIndex);
                currentColor = newColor;
                paletteBindingA.primarySwatch.setColorFilter(newColor);
                paletteBindingB.primarySwatch.setColorFilter(newColor);

                int tg = tertiaryGroup;
                int ti = tertiaryIndex;
                tertiaryGroup = primaryGroup;
                tertiaryIndex = primaryIndex;
                primaryGroup = tg;
                primaryIndex = ti;
            }
        }
        // The primary always gets the selected outline; secondary and tertiary get the white
        // outline only when their color is flagged light, and have their frame cleared otherwise.
        paletteBindingA.primarySwatchFrame.setImageResource(R.drawable.polygon_basic_selected);
        if (isLightSwatch(secondaryGroup, secondaryIndex)) {
            paletteBindingA.secondarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingA.secondarySwatchFrame.setImageDrawable(null);
        }
        if (isLightSwatch(tertiaryGroup, tertiaryIndex)) {
            paletteBindingA.tertiarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingA.tertiarySwatchFrame.setImageDrawable(null);
        }

        paletteBindingB.primarySwatchFrame.setImageResource(R.drawable.polygon_basic_selected);
        if (isLightSwatch(secondaryGroup, secondaryIndex)) {
            paletteBindingB.secondarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingB.secondarySwatchFrame.setImageDrawable(null);
        }
        if (isLightSwatch(tertiaryGroup, tertiaryIndex)) {
            paletteBindingB.tertiarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingB.tertiarySwatchFrame.setImageDrawable(null);
        }
        // Keeps the pager's highlight on the new primary.
        if (paletteAdapter != null) {
            paletteAdapter.setPickedSwatch(primaryGroup, primaryIndex);
        }
    }

    /** Promotes a newly picked palette color to primary, pushing the old ones down a slot. */
    public void applyPaletteColor(int paletteGroup, int paletteIndex) {
        // Shifts the swatches down one slot: primary A, secondary B, tertiary C and a pick D
        // become D, A, B, and C is dropped.
        tertiaryGroup = secondaryGroup;
        tertiaryIndex = secondaryIndex;
        secondaryGroup = primaryGroup;
        secondaryIndex = primaryIndex;
        primaryGroup = paletteGroup;
        primaryIndex = paletteIndex;

        // The new primary's color becomes the fill color and is tinted on both layouts.
        int newColor = getPaletteColor(paletteGroup, paletteIndex);
        currentColor = newColor;
        paletteBindingA.primarySwatch.setColorFilter(newColor);
        paletteBindingA.primarySwatchFrame.setImageResource(R.drawable.polygon_basic_selected);
        paletteBindingA.secondarySwatch.setColorFilter(getPaletteColor(secondaryGroup, secondaryIndex));
        paletteBindingA.tertiarySwatch.setColorFilter(getPaletteColor(tertiaryGroup, tertiaryIndex));

        // apply now the selection drawables to the quick select backgrounds
        if (isLightSwatch(secondaryGroup, secondaryIndex)) {
            paletteBindingA.secondarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingA.secondarySwatchFrame.setImageDrawable(null);
        }
        if (isLightSwatch(tertiaryGroup, tertiaryIndex)) {
            paletteBindingA.tertiarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingA.tertiarySwatchFrame.setImageDrawable(null);
        }

        paletteBindingB.primarySwatch.setColorFilter(newColor);
        paletteBindingB.primarySwatchFrame.setImageResource(R.drawable.polygon_basic_selected);
        paletteBindingB.secondarySwatch.setColorFilter(getPaletteColor(secondaryGroup, secondaryIndex));
        paletteBindingB.tertiarySwatch.setColorFilter(getPaletteColor(tertiaryGroup, tertiaryIndex));

        if (isLightSwatch(secondaryGroup, secondaryIndex)) {
            paletteBindingB.secondarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingB.secondarySwatchFrame.setImageDrawable(null);
        }
        if (isLightSwatch(tertiaryGroup, tertiaryIndex)) {
            paletteBindingB.tertiarySwatchFrame.setImageResource(R.drawable.polygon_basic_white);
        } else {
            paletteBindingB.tertiarySwatchFrame.setImageDrawable(null);
        }
    }

    /**
     * Paint-bucket fill at the given normalized screen coordinate: maps the touch
     * point into bitmap space, scales it to the 1024px paint bitmap, and starts
     * the flood fill. No-op if the point lies outside the bitmap or the pixel
     * already has the current color.
     */
    public void fillAt(float x, float y) {
        // Work out where the user tapped within the image at all zoom/pan levels.
        double xoff = renderer.getOffsetX(), yoff = renderer.getOffsetY();

        // For landscape images (width greater than height), x uses zoomLevel divided by the
        // renderer's zoom and y uses zoomLevel; for other images the roles swap. With zoomLevel 1,
        // a renderer zoom of 1 and zero offsets, both xx and yy are 0.
        double xx = 0, yy = 0;
        if (renderer.getImageWidth() > renderer.getImageHeight()) {
            xx = (xoff > 0 ? zoomLevel / renderer.getZoom() - 1.0 - xoff : zoomLevel / renderer.getZoom() - 1.0 + xoff * -1);
            yy = (yoff > 0 ? zoomLevel - 1.0 + yoff : zoomLevel - 1.0 - yoff * -1);
        } else {
            xx = (xoff > 0 ? zoomLevel - 1.0 - xoff : zoomLevel - 1.0 + xoff * -1);
            yy = (yoff > 0 ? zoomLevel / renderer.getZoom() - 1.0 + yoff : zoomLevel / renderer.getZoom() - 1.0 - yoff * -1);
        }
        // Pixels per normalized unit on each axis: 1024 divided by twice the effective zoom. At
        // zoom 1 the ratio is 512, so the -1..1 range spans all 1024 pixels; at zoom 2 it is 256.
        double ratioX = 0, ratioY = 0;
        if (renderer.getImageWidth() > renderer.getImageHeight()) {
            ratioX = 1024.0 / ((zoomLevel / renderer.getZoom()) * 2.0);
            ratioY = 1024.0 / (zoomLevel * 2.0);
        } else {
            ratioY = 1024.0 / ((zoomLevel / renderer.getZoom()) * 2.0);
            ratioX = 1024.0 / (zoomLevel * 2.0);
        }

        // Touch coordinates are in the range -1..1; shift them to 0..2 before scaling.
        long bitmapX = Math.round(xx * ratioX + (x + 1.0) * ratioX);
        long bitmapY = Math.round(yy * ratioY + ((y * -1.0) + 1.0) * ratioY);

        // Out-of-range pixels are skipped; x = 1 at zoom 1 maps to 1024, one past the last column,
        // and is rejected.
        if ((bitmapX >= 0 && bitmapX < 1024) && (bitmapY >= 0 && bitmapY < 1024)) {
            if (paintBitmap.getPixel((int) bitmapX, (int) bitmapY) != currentColor) {
                // Drop any redo history: a new fill invalidates it. A tap outside the image, or on
                // an area already in the current color, keeps it.
                if (redoStack != null) {
                    redoStack.clear();
                }
                // The fill starts at the tapped pixel with currentColor; undoStack is handed to
                // the engine with it.
                fillEngine.paintFill((int) bitmapX, (int) bitmapY, currentColor, paintBitmap, undoStack);
                binding.surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.requestRedraw();
                    }
                });
                // commit comes after the redraw is queued, in the same order as undo and redo.
                fillEngine.commit();
            }
        }
    }

    /** Pushes zoom/pan/scale values to the renderer on the GL thread. */
    public void applyViewTransform(final float value, final float xpos, final float ypos,
                                   final float xscale, final float yscale) {
        // The renderer's transform is set on the GL thread through queueEvent, as every renderer
        // change in this fragment is.
        binding.surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setTransform(value, xpos, ypos, xscale, yscale);
            }
        });
        // invalidate asks for the view to be redrawn after the transform is queued.
        binding.surfaceView.invalidate();
    }

    /** Slides the palette panel out of view. */
    public void hidePanel() {
        // Skipped while another slide is running or when the panel is already gone.
        if (!isAnimating) {
            if (binding.palettePanel.getVisibility() != View.GONE) {
                isAnimating = true;
                isPanelVisible = false;
                // Moves the panel down by the animation_height dimension from where it stands.
                TranslateAnimation out = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, getResources().getDimensionPixelSize(R.dimen.animation_height));
                out.setDuration(350);
                // No fill-after: the panel is set GONE when the animation ends, so it doesn't snap
                // back into view.
                out.setFillAfter(false);
                out.setInterpolator(new DecelerateInterpolator());
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        runSafely(new Runnable() {
                            @Override
                            public void run() {
                                // Only after the panel is GONE can another toggle start, because
                                // isAnimating is cleared here.
                                binding.palettePanel.setVisibility(View.GONE);
                                isAnimating = false;
                            }
                        });
                    }
                });
                binding.palettePanel.startAnimation(out);
            }
        }
    }

    /** Confirms with the user, then quits to the gallery. */
    public void requestQuit() {
        // Same path as the quit button: the dialog runs inside runSafely.
        runSafely(new Runnable() {
            @Override
            public void run() {
                showQuitDialog();
            }
        });
    }

    /**
     * Writes the current artwork if anything has been painted. Artwork started
     * from the gallery goes to the gallery store only; other artwork goes to the
     * file store, and also to the gallery store when {@code isQuit} is true.
     */
    public void saveArtwork(boolean isQuit) {
        // Only save when something has been painted
        if (undoStack != null && !undoStack.isEmpty()) {
            // Non-gallery artwork is always written to the file store. A plain save stops there; a
            // quit also writes it to the gallery store. Gallery artwork is prepared and stamped in
            // the gallery store and then written there.
            if (!startedFromGallery) {
                ArtworkFileStore.prepare(getContext(), collection);
                // The collection's modified time is set to the current time in milliseconds before
                // the write.
                collection.setModified(System.currentTimeMillis());
                ArtworkFileStore.write(paintBitmap, getContext(), collection);
                // Only write to the gallery when quitting
                if (!isQuit) {
                    return;
                }
            } else {
                GalleryArtworkStore.prepare(getContext(), collection);
                collection.setModified(System.currentTimeMillis());
            }
            // Reached by gallery artwork on any save and by non-gallery artwork only when
            // quitting.
            GalleryArtworkStore.write(paintBitmap, getContext(), collection);
        }
    }

    /** Updates the palette-panel title to match the currently shown category page. */
    public void setCategoryTitle(final int cat) {
        runSafely(new Runnable() {
            @Override
            public void run() {
                // Categories 1 through 9 have their own titles; 0 and any other value show the
                // basic title.
                binding.categoryTitle.setText(
                        cat == 1 ? getString(R.string.flat_colors)
                                : cat == 2 ? getString(R.string.stone_colors)
                                        : cat == 3 ? getString(R.string.into_dreams)
                                                : cat == 4 ? getString(R.string.ancient)
                                                        : cat == 5 ? getString(R.string.flowers)
                                                                : cat == 6 ? getString(R.string.beach)
                                                                        : cat == 7 ? getString(R.string.metal)
                                                                                : cat == 8 ? getString(R.string.broken_glas)
                                                                                        : cat == 9 ? getString(R.string.sunset)
                                                                                                : getString(R.string.basic_colors));
            }
        });
    }

    /** Slides the palette panel up into view. */
    public void showPanel() {
        // Unlike hidePanel, there is no visibility check, so this also runs when the panel is
        // already shown and no slide is in progress.
        if (!isAnimating) {
            isAnimating = true;
            isPanelVisible = true;
            // The panel is made visible before the animation so it is drawn from the first frame.
            binding.palettePanel.setVisibility(View.VISIBLE);
            TranslateAnimation in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.ABSOLUTE, getResources().getDimensionPixelSize(R.dimen.animation_height),
                    TranslateAnimation.ABSOLUTE, 0);
            in.setDuration(350);
            // Fill-after keeps the panel at its final, on-screen position when the slide ends.
            in.setFillAfter(true);
            in.setInterpolator(new DecelerateInterpolator());
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    runSafely(new Runnable() {
                        @Override
                        public void run() {
                            isAnimating = false;
                        }
                    });
                }
            });
            binding.palettePanel.startAnimation(in);
        }
    }

    /** Confirms quitting to the gallery; saves first if the user agrees. */
    public void showQuitDialog() {
        // On confirm the artwork is saved as a quit and the hosting activity is finished; cancel
        // does nothing.
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.dialog_quit_title));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                saveArtwork(true);
                getActivity().finish();
            }

            @Override
            public void onCancel() {
            }
        });
        // Shown through the parent fragment manager with a fixed tag.
        dialog.show(getFragmentManager().beginTransaction(), "dialog_choise");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate and onCreateView, so the bitmaps, stacks and bindings already exist
        // here.
        super.onActivityCreated(savedInstanceState);

        // Reset because a rebuilt view has no slide in progress, even if one was running when the
        // old view went away.
        isAnimating = false;

        // GLSurfaceView needs the client version set before setRenderer; version 2 selects an
        // OpenGL ES 2.0 context.
        binding.surfaceView.setEGLContextClientVersion(2);
        renderer = new ColoringRenderer(getActivity());
        // The renderer gets the same bitmap objects the fill engine edits.
        renderer.setPaintBitmap(paintBitmap);
        renderer.setLineArtBitmap(lineArtBitmap);
        renderer.setBackgroundBitmap(backgroundBitmap);
        // On rotation these values are restored from the last saved position
        renderer.setViewport(zoomLevel, savedViewport.panX, savedViewport.panY,
                savedViewport.scaleX, savedViewport.scaleY);
        // setRenderer starts the GL thread; the surface's onPause and onResume are only called
        // once this has run, which glReady records.
        binding.surfaceView.setRenderer(renderer);

        glReady = true;

        // Add zoom via pinching
        scaleDetector = new ScaleGestureDetector(getActivity(), new ZoomGestureListener());

        // Every touch on the surface goes through this listener.
        binding.surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // When the panel is shown: hide it
                if (binding.palettePanel.getVisibility() == View.VISIBLE) {
                    // Any touch on the surface starts closing an open panel.
                    hidePanel();
                }

                // First listen for zoom events.
                if (ev.getPointerCount() >= 2) {
                    // Only multi-finger events reach the scale detector, so single-finger drags
                    // never start a pinch.
                    scaleDetector.onTouchEvent(ev);
                }
                // Don't try and pan if we're pinching
                if (!scaleDetector.isInProgress()) {
                    // Pan and tap handling are skipped while a pinch is active, so a pinch can't
                    // also fill.
                    touchDetector.onTouchEvent(ev);
                }
                // Returning true consumes the event so later events of the same gesture keep
                // coming.
                return true;
            }
        });

        // setupPager runs before selectSwatch(0) so the adapter exists and receives the primary
        // highlight.
        setupEditorActions();

        setupSwatchButtons();

        setupPager();

        // Selects the default
        selectSwatch(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs once per retained instance and builds the state that outlives views.
        super.onCreate(savedInstanceState);

        // A retained instance survives configuration changes, so on rotation onCreate isn't rerun
        // and the bitmaps, stacks, zoom and saved viewport stay; only the view is rebuilt through
        // onCreateView and onActivityCreated.
        setRetainInstance(true);

        if (getActivity() != null &&
                getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null) {

            // The collection arrives as a Serializable extra; startedFromGallery defaults to false
            // when absent.
            collection = (ColoringCollection) getActivity().getIntent().getExtras().getSerializable("EXTRA_COLLECTION_OBJECT");
            startedFromGallery = getActivity().getIntent().getExtras().getBoolean("EXTRA_STARTED_GALLERY", false);

        }

        if (collection == null) {
            // Without a collection there is nothing to color, so the hosting activity is finished.
            getActivity().finish();
        }

        // Get a state of this installation
        launchStats = new AppLaunchStats(getActivity());
        // Each creation of this fragment adds one to the stored launch count.
        launchStats.setLaunchCount(launchStats.getLaunchCount() + 1);
        // Get the next layout to show palette
        useAltLayout = launchStats.isAlternateLayout();

        // The panel starts closed, paging starts on the first category
        isPanelVisible = false;
        // Palette panel closed and pager on the first category for a new instance.
        currentPage = 0;

        primaryGroup = 0;
        secondaryGroup = 0;
        tertiaryGroup = 0;
        // The default quick swatches all come from group 0.
        primaryIndex = 13;
        secondaryIndex = 3;
        tertiaryIndex = 19;

        // last group selected when open the panel
        paletteGroup = 0;
        // The pager's initial pick is group 0, index 0.
        paletteIndex = 0;

        // Checks if there is an existing artwork to re-add the first time
        if (startedFromGallery) {
            // We must restore the gallery image if there was one
            paintBitmap = GalleryArtworkStore.load(getContext(), collection);
            // A missing or unreadable gallery image falls back to a blank transparent 1024x1024
            // layer.
            if (paintBitmap == null) {
                paintBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                paintBitmap.eraseColor(Color.TRANSPARENT);
            }
        } else {
            // If the file isn't found create a new blank one
            if (ArtworkFileStore.findSaved(getContext(), collection) == null) {
                paintBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                paintBitmap.eraseColor(Color.TRANSPARENT);
            } else {
                paintBitmap = ArtworkFileStore.load(getContext(), collection);
                if (paintBitmap == null) {
                    paintBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                    paintBitmap.eraseColor(Color.TRANSPARENT);
                }
            }
        }

        // Load the template line art and the background bitmap
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inScaled = false decodes the resource at its own pixel size, with no density scaling.
        opt.inScaled = false;
        // The line-art resource is looked up by the template name the file store derives from the
        // collection.
        lineArtBitmap = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(ArtworkFileStore.getTemplateName(collection), "drawable", getActivity().getPackageName()),
                opt);
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inScaled = false;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg,opt2);

        // Fill engine working on the line art and paint bitmaps
        fillEngine = FillEngine.create();
        // The engine works on the same paint bitmap object the renderer draws, so fills show up
        // after a redraw.
        fillEngine.setBitmaps(lineArtBitmap, paintBitmap);

        // Undo/redo stacks
        undoStack = new ArrayList<FillStep>();
        // Fresh, empty history for each new instance; a retained instance keeps its lists across
        // rotation.
        redoStack = new ArrayList<FillStep>();

        // Standard GestureDetector for panning the image (many of these methods are required low level but unused)
        touchDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // The pan and tap callbacks below don't depend on this return value; the touch
                // listener feeds every non-pinch event to the detector.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distX, float distY) {
                // Scroll distances become normalized units: 100 px on a 1000 px-wide surface gives
                // 0.2. The y value is negated so that a drag up the screen, which has y growing
                // downward, pans the other way on y.
                final float disX = distX / binding.surfaceView.getWidth() * 2.0f, disY = -(distY / binding.surfaceView.getHeight() * 2.0f);
                // The pan runs on the GL thread like the other renderer changes.
                binding.surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.pan(disX, disY);
                    }
                });
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // We must get the coordinate where we touched (0x0 is at center, -1/+1 on x and y)
                float touchX1 = (motionEvent.getX() / binding.surfaceView.getWidth()) * 2.0f - 1,
                        touchY1 = -((motionEvent.getY() / binding.surfaceView.getHeight()) * 2.0f - 1);
                // A tap made while the panel is still visible doesn't fill; the touch listener has
                // already started hiding the panel, which stays visible until its slide ends.
                if (binding.palettePanel.getVisibility() != View.VISIBLE) {
                    // Fill the tapped area
                    fillAt(touchX1, touchY1);
                    return true;
                } else {
                    return true;
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The same default data binding component inflates all three layouts.
        DataBindingComponent component = DataBindingUtil.getDefaultComponent();
        binding = ColoringLayoutBinding.inflate(inflater, component);
        paletteBindingA = PaletteLayoutBinding.inflate(inflater, component);
        paletteBindingB = PaletteLayoutAltBinding.inflate(inflater, component);

        // When useAltLayout is true, panel A is attached, and otherwise panel B.
        if (useAltLayout) {
            binding.paletteContainer.addView(paletteBindingA.getRoot(),
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            binding.paletteContainer.addView(paletteBindingB.getRoot(),
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Returns the main layout's root; the palette roots live inside its paletteContainer.
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The renderer is released with the view; onActivityCreated makes a new one for the next
        // view.
        super.onDestroyView();
        if (renderer != null) {
            renderer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only paused after setRenderer has run, which glReady marks.
        if (glReady) {
            binding.surfaceView.onPause();
        }

        // If we're leaving, rotation or otherwise, capture the latest view matrix for reloading
        if (renderer != null) {
            // The viewport is captured on pause, from the renderer the user has just zoomed and
            // panned, so a rotation restores it.
            savedViewport.panX = renderer.getPanX();
            // Only pan and scale are kept; zoomLevel is a field of the retained instance and
            // survives on its own.
            savedViewport.panY = renderer.getPanY();
            savedViewport.scaleX = renderer.getScaleX();
            savedViewport.scaleY = renderer.getScaleY();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same guard as onPause.
        if (glReady) {
            binding.surfaceView.onResume();
        }
    }

    /**
     * Viewport values carried from onPause to the next onActivityCreated.
     */
    private class ViewState {
        public ViewState() {
        }

        /**
         * All values are zero until onPause copies the renderer's values in.
         */
        float panX = 0.0f, panY = 0.0f, scaleX = 0.0f, scaleY = 0.0f;
    }

    /**
     * Turns pinches into a zoom plus the pan needed to keep the pinch focus steady, and also
     * follows finger movement during the pinch.
     */
    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Focus at gesture start in -1..1 with y pointing up; zero when no pinch is active.
         */
        float startFocusX = 0;
        float startFocusY = 0;
        /**
         * Renderer pan at gesture start, divided by baseZoom and negated, so onScale can add its
         * modifier and multiply by zoomLevel again.
         */
        float panX = 0;
        float panY = 0;
        /**
         * Focus from the previous onScale call; Float.MAX_VALUE marks that none exists yet in this
         * gesture.
         */
        float lastFocusX;
        float lastFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Apply the new scale to the zoom level
            zoomLevel *= detector.getScaleFactor();

            // Clamp the maximum/minimum zoom level
            zoomLevel = Math.max(1.0f, Math.min(zoomLevel, 16.5f));

            // Get the scaling in relation to the change from the base zoom level.
            float relScale = zoomLevel / baseZoom;

            // Distance from the focus to the nearer edge in normalized units; a focus at 0.5
            // leaves 0.5.
            float extraX = 1 - Math.abs(startFocusX);
            float extraY = 1 - Math.abs(startFocusY);

            // Work out how much panning is needed to reflect zooming relative to the average of the two fingers' positions.

            float panModifierX = 1 - (extraX - (extraX / relScale)) - (1 / relScale);
            // Example with baseZoom 1 and zoomLevel 2 (relScale 2): focus 0.5 gives 1 - (0.5 -
            // 0.25) - 0.5 = 0.25, while focus 0 gives 1 - 0.5 - 0.5 = 0, so zooming about the
            // center adds no pan.
            float panModifierY = 1 - (extraY - (extraY / relScale)) - (1 / relScale);

            // Note that subtraction goes the opposite direction on the negative side:
            if (startFocusX < 0) {
                // Focus on the left or lower half pans the other way.
                panModifierX *= -1;
            }
            if (startFocusY < 0) {
                panModifierY *= -1;
            }

            // Pan from the start of the gesture plus the modifier above, scaled by the base zoom level
            float newPanX = panX + (panModifierX / baseZoom);
            // The modifier is divided by baseZoom, matching how panX and panY were stored in
            // onScaleBegin.
            float newPanY = panY + (panModifierY / baseZoom);

            // Also pan by how much the fingers have moved since the last event.

            // Map the focus point to normalized coordinates (x by the surface width, y by its height)
            float lx, ly;

            // Unlike onScaleBegin, ly is not negated; the applyViewTransform call below flips dy
            // instead.
            lx = 2 * (detector.getFocusX() / binding.surfaceView.getWidth()) - 1;
            ly = 2 * (detector.getFocusY() / binding.surfaceView.getHeight()) - 1;

            // Previous minus current: a focus moving right by 0.1 gives dx = -0.1.
            float dx = lastFocusX - lx;
            float dy = lastFocusY - ly;

            // The first event after onScaleBegin has no previous focus, so the movement is zeroed
            // instead of jumping.
            if (lastFocusX == Float.MAX_VALUE || lastFocusY == Float.MAX_VALUE) {
                dx = 0;
                dy = 0;
            }

            lastFocusX = lx;
            lastFocusY = ly;

            // Negate the pan value since the movement goes in reverse of "normal"
            applyViewTransform(zoomLevel,
                    newPanX * -1 * zoomLevel,
                    newPanY * -1 * zoomLevel,
                    dx, dy * -1);
            // Returning true lets the detector take this event's scale as consumed.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Set the focus points
            startFocusX = ((detector.getFocusX() / binding.surfaceView.getWidth()) * 2.0f) - 1;
            // Negated so that y points up, like the tap coordinates in onSingleTapUp.
            startFocusY = -(((detector.getFocusY() / binding.surfaceView.getHeight()) * 2.0f) - 1);

            // The renderer is told a scale is starting before its pan is read.
            renderer.beginScale();
            // Current pan amount, divided by the baseZoom, since the zoom will be multiplied in later.
            panX = (renderer.getPanX() / baseZoom) * -1;
            // The current pan is captured once per gesture; onScale works from this value plus its
            // modifier.
            panY = (renderer.getPanY() / baseZoom) * -1;

            // Reset the finger-movement tracking
            lastFocusX = Float.MAX_VALUE;
            // Sentinel values so the first onScale call of the gesture adds no finger movement.
            lastFocusY = Float.MAX_VALUE;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The next pinch measures its scale from this zoom, so its relScale starts at 1.
            baseZoom = zoomLevel;
            // The focus is reset to the center until the next onScaleBegin.
            startFocusX = 0;
            startFocusY = 0;
        }
    }
}
