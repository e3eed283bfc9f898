/*
 * Drives ColoringActivity as a user would and checks the effects by reading private fields through
 * reflection: the fragment's paintBitmap, undoStack and redoStack, and the renderer's bitmaps and
 * zoom. open reaches the screen through MainActivity's lists and dialog, so the intent under test
 * is the one the app really builds. Taps, drags and pinches are MotionEvents dispatched to the
 * surface view. gl waits for the GL thread before renderer state is read, because gestures are
 * handled there. Assertions on blank paint and default swatches assume no saved work beyond what a
 * test writes itself.
 */
package com.norlalor.peppo8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norlalor.peppo8.activity.ColoringActivity;
import com.norlalor.peppo8.activity.MainActivity;
import com.norlalor.peppo8.activity.ShareActivity;
import com.norlalor.peppo8.fragment.ColoringFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import data.ArtworkFileStore;
import data.ColoringCollection;
import data.GalleryArtworkStore;
import data.PhotoCategory;
import fill.FillStep;
import prefs.AppLaunchStats;
import renderer.ColoringRenderer;

/**
 * The colouring screen (jobs C1 to C9) of FLORAS picture 0, whose line art is a ring about
 * (452, 452): (512, 512) lies inside, (100, 512) outside, (200, 512) on the line. The GL surface
 * gets no size here, so the renderer's aspect is 1: pixel p is at surface pixel p * size / 1024.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringScreenTest {

    /**
     * BLUE, BLACK and BROWN are the primary, secondary and tertiary swatches a fresh screen shows,
     * as c1 asserts. CLEAR is a fully transparent pixel, meaning unpainted.
     */
    private static final int BLUE = Color.parseColor("#0026FF"), BLACK = Color.BLACK,
            BROWN = Color.parseColor("#7F3300"), CLEAR = 0;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Identifies picture 0 of FLORAS, the key both file stores use for its saved work and gallery
     * entry.
     */
    private final ColoringCollection floras0 = new ColoringCollection(0, PhotoCategory.FLORAS);

    // --- set-up

    /** MainActivity, FLORAS, picture 0 (Continue if it has saved work), then the intent it starts. */
    private ColoringActivity open() {
        // Row 0 of collections_list is FLORAS. In pictures_list, row 0 is a header, so row 1 is
        // picture 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((RecyclerView) main.findViewById(R.id.collections_list)).getChildAt(0).performClick();
        idle();
        ((RecyclerView) main.findViewById(R.id.pictures_list)).getChildAt(1).performClick();
        idle();
        // The dialog appears only when the picture has saved work. The positive button continues
        // with it.
        if (main.getSupportFragmentManager().findFragmentByTag("dialog_collection") != null) {
            click(main, "dialog_collection", DialogInterface.BUTTON_POSITIVE);
        }
        // Robolectric does not launch the started screen. The intent is taken from the shadow and
        // built into a ColoringActivity by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(intent);
    }

    private ColoringActivity start(Intent intent) {
        ColoringActivity activity = Robolectric.buildActivity(ColoringActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs only the tasks due at the current clock time. Delayed ones need wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int ms) {
        // Advances the looper clock, so animations posted with a delay, such as the 400 ms panel
        // slide in c5, reach their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(FragmentActivity activity, String tag, int button) {
        // A tag with no shown dialog makes dialog null and the call below fails the test.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static ColoringFragment fragment(ColoringActivity a) {
        return (ColoringFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_coloring");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked. A wrong T shows up as a ClassCastException at the caller.
        return (T) field.get(owner);
    }

    private static int paint(ColoringActivity a, int x, int y) throws Exception {
        // Coordinates are picture pixels, 0 to 1023, not surface pixels.
        return ((Bitmap) get(fragment(a), "paintBitmap")).getPixel(x, y);
    }

    private static List<FillStep> stack(ColoringActivity a, String name) throws Exception {
        return get(fragment(a), name);
    }

    /** A PNG the app wrote into files/images. */
    private Bitmap file(String name) throws Exception {
        // Throws FileNotFoundException when the store wrote no such file. decodeStream gives null
        // for bytes that are not an image.
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "images/" + name))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap redLayer() {
        // Opaque red over the full 1024-pixel picture, so every pixel reads RED until a fill
        // paints over it.
        Bitmap layer = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        layer.eraseColor(Color.RED);
        return layer;
    }

    private static void press(ColoringActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The palette bar attached in palette_container: true for palette_layout_alt (buttons first), the one a stored choice of false shows. */
    private static boolean altShown(ColoringActivity a) {
        ViewGroup container = a.findViewById(R.id.palette_container);
        // More than one attached bar, such as one left over after a layout switch, fails here.
        assertEquals(1, container.getChildCount());
        return ((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof Button;
    }

    private static void assertTint(ColoringActivity a, int id, int color) {
        // The search starts at palette_container, so it finds the swatch in whichever bar is
        // attached. The tint must be a SRC_ATOP filter of exactly that colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) a.findViewById(R.id.palette_container).findViewById(id)).getColorFilter());
    }

    private static void assertSwatches(ColoringActivity a, int primary, int secondary, int tertiary) {
        assertTint(a, R.id.primary_swatch, primary);
        assertTint(a, R.id.secondary_swatch, secondary);
        assertTint(a, R.id.tertiary_swatch, tertiary);
    }

    // --- touch

    private static View surface(ColoringActivity a) {
        return a.findViewById(R.id.surface_view);
    }

    private static void touch(ColoringActivity a, int action, float[][] fingers) {
        // One event carries every finger. Pointer ids equal the array index, so finger 0 keeps id
        // 0 from DOWN through UP.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time for every event. The precision values are 1, and
        // meta state, buttons, device, edge flags, source and flags are 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        surface(a).dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch, so a listener must not keep a reference
        // to it.
        event.recycle();
    }

    /** A tap at surface pixel (x, y). */
    private static void tap(ColoringActivity a, float x, float y) {
        // No looper run between DOWN and UP, so both arrive before any posted fill work runs.
        touch(a, MotionEvent.ACTION_DOWN, new float[][]{{x, y}});
        touch(a, MotionEvent.ACTION_UP, new float[][]{{x, y}});
        idle();
    }

    /** A tap on picture pixel (px, py) while the view is neither zoomed nor panned. */
    private static void tapPixel(ColoringActivity a, int px, int py) {
        // Float division keeps sub-pixel positions. Example: with surface width W, pixel 512 lands
        // at W/2, the centre.
        tap(a, px * surface(a).getWidth() / 1024f, py * surface(a).getHeight() / 1024f);
    }

    /** A one-finger drag from (x, y) by (dx, dy). */
    private static void drag(ColoringActivity a, float x, float y, float dx, float dy) throws Exception {
        touch(a, MotionEvent.ACTION_DOWN, new float[][]{{x, y}});
        // Four equal steps. Example: dx 150 moves at 37.5, 75, 112.5 and 150, so UP lands where
        // the last move did and adds no jump.
        for (int i = 1; i <= 4; i++) {
            touch(a, MotionEvent.ACTION_MOVE, new float[][]{{x + dx * i / 4, y + dy * i / 4}});
        }
        touch(a, MotionEvent.ACTION_UP, new float[][]{{x + dx, y + dy}});
        // Waits for the GL thread so the pan is applied before the caller reads the renderer.
        gl(a);
    }

    /**
     * A pinch of two fingers on a diagonal about (x, y), each finger (h0, h0) from the centre at
     * first and (h1, h1) at the end. The pinch starts at the first move (a big one), still about
     * (x, y); the centre then drifts to (x + dx, y + dy).
     */
    private static void pinch(ColoringActivity a, float x, float y, float h0, float h1, float dx, float dy)
            throws Exception {
        // Puts pointer index 1 in the action's index bits, saying the second finger went down or
        // up.
        int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(a, MotionEvent.ACTION_DOWN, new float[][]{{x - h0, y - h0}});
        touch(a, MotionEvent.ACTION_POINTER_DOWN | pointer2, new float[][]{{x - h0, y - h0}, {x + h0, y + h0}});
        float cx = x, cy = y, h = h0;
        for (int i = 1; i <= 4; i++) {
            // The centre stays at (x, y) for the first move, then steps by thirds. Example: dx 20
            // gives offsets 0, 6.7, 13.3 and 20.
            cx = x + dx * (i - 1) / 3;
            cy = y + dy * (i - 1) / 3;
            // The half-spread reaches two fifths of the change at once. Example: h0 70 and h1 110
            // give 86, 94, 102 and 110, so the last move ends at exactly h1.
            h = h0 + (h1 - h0) * (i + 1) / 5;
            touch(a, MotionEvent.ACTION_MOVE, new float[][]{{cx - h, cy - h}, {cx + h, cy + h}});
        }
        touch(a, MotionEvent.ACTION_POINTER_UP | pointer2, new float[][]{{cx - h, cy - h}, {cx + h, cy + h}});
        // The first finger lifts where the last move left it, so lifting adds no motion.
        touch(a, MotionEvent.ACTION_UP, new float[][]{{cx - h, cy - h}});
        gl(a);
    }

    /** Waits until the GL thread has run everything queued so far. */
    private static void gl(ColoringActivity a) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((GLSurfaceView) surface(a)).queueEvent(done::countDown);
        // Fails after 5 s instead of hanging if the GL thread never runs the event.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Runs any main-thread work the GL thread posted meanwhile.
        idle();
    }

    private static ColoringRenderer renderer(ColoringActivity a) throws Exception {
        return get(fragment(a), "renderer");
    }

    private static float zoom(ColoringActivity a) throws Exception {
        return (Float) get(renderer(a), "zoom");
    }

    /**
     * The picture pixel the renderer draws at surface pixel (x, y): the picture is centred at
     * (panX, panY) in view coordinates (-1..1, +y up) with half-extent zoom, zoom / aspect.
     */
    private static double[] pictureAt(ColoringActivity a, float x, float y) throws Exception {
        ColoringRenderer r = renderer(a);
        double nx = 2.0 * x / surface(a).getWidth() - 1, ny = 1 - 2.0 * y / surface(a).getHeight();
        // With no pan, the surface centre maps to (512, 512) at any zoom. Example for x: zoom 2 at
        // the right edge gives nx 1 and 512 × 1.5 = 768.
        return new double[]{512 * (1 + (nx - r.getPanX()) / zoom(a)),
                512 * (1 - (ny - r.getPanY()) * r.getZoom() / zoom(a))};
    }

    // --- jobs

    @Test
    public void c1_opensWithLineArtBackgroundBlankPaintAndDefaultSwatches() throws Exception {
        ColoringActivity a = open();
        ColoringRenderer r = renderer(a);
        Bitmap lineArt = get(r, "lineArtBitmap"), paint = get(r, "paintBitmap");
        assertNotNull(get(r, "backgroundBitmap"));
        assertEquals(1024, lineArt.getWidth());
        // (200, 512) is on the ring's line, so the line art is mostly opaque there.
        assertTrue(Color.alpha(lineArt.getPixel(200, 512)) > 128);
        // The fragment and renderer hold the same bitmap object, so a fill made by the fragment is
        // what the renderer draws.
        assertSame(get(fragment(a), "paintBitmap"), paint);
        // A freshly created bitmap is all zeros, so the paint layer starts fully transparent.
        assertTrue(Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888).sameAs(paint));
        assertSwatches(a, BLUE, BLACK, BROWN);
        assertTrue(altShown(a));
    }

    @Test
    public void c1_continueOpensTheSavedPaintLayer() throws Exception {
        // Written before open, so open finds saved work and presses Continue in the dialog.
        ArtworkFileStore.write(redLayer(), context, floras0);
        ColoringActivity a = open();
        assertEquals(Color.RED, paint(a, 512, 512));
        // The fill turns the red inside of the ring blue and leaves the red outside alone, so
        // regions follow the line art, not the paint already there.
        tapPixel(a, 512, 512);
        assertEquals(BLUE, paint(a, 452, 452));
        assertEquals(Color.RED, paint(a, 100, 512));
    }

    @Test
    public void c2_tapFillsTheTappedRegionWithTheCurrentColour() throws Exception {
        ColoringActivity a = open();
        tapPixel(a, 512, 512);
        assertEquals(BLUE, paint(a, 452, 452));
        // (215, 512) lies just inside the line at x = 200, so the fill reaches right up to the
        // line.
        assertEquals(BLUE, paint(a, 215, 512));
        assertEquals(CLEAR, paint(a, 200, 512));     // the line
        assertEquals(CLEAR, paint(a, 100, 512));     // beyond it
        assertEquals(1, stack(a, "undoStack").size());

        // Undoing and then filling elsewhere leaves one step and an empty redo stack: a new fill
        // discards what could have been redone.
        press(a, R.id.undo_button);
        tapPixel(a, 100, 512);
        assertEquals(BLUE, paint(a, 100, 512));
        assertEquals(CLEAR, paint(a, 512, 512));
        assertEquals(1, stack(a, "undoStack").size());
        assertTrue(stack(a, "redoStack").isEmpty());

        // (900, 900) is in the already blue outside region, so the fill changes nothing and pushes
        // no step.
        tapPixel(a, 900, 900);                       // same region, same colour
        assertEquals(1, stack(a, "undoStack").size());
    }

    @Test
    public void c3_undoAndRedoStepBackAndForthLastFirst() throws Exception {
        ColoringActivity a = open();
        tapPixel(a, 512, 512);                       // inside blue
        press(a, R.id.secondary_swatch);
        tapPixel(a, 512, 512);                       // inside black over blue
        tapPixel(a, 100, 512);                       // outside black

        // Each pair is {inside pixel, outside pixel} after 0, 1, 2 and 3 fills. Undo from black
        // back to blue shows that a step restores what it painted over.
        int[][] states = {{CLEAR, CLEAR}, {BLUE, CLEAR}, {BLACK, CLEAR}, {BLACK, BLACK}};
        for (int i = 2; i >= 0; i--) {
            press(a, R.id.undo_button);
            assertArrayEquals(states[i], new int[]{paint(a, 452, 452), paint(a, 100, 512)});
        }
        // A fourth undo with an empty stack changes nothing and does not throw.
        press(a, R.id.undo_button);                  // nothing left to undo
        assertArrayEquals(states[0], new int[]{paint(a, 452, 452), paint(a, 100, 512)});
        for (int i = 1; i <= 3; i++) {
            press(a, R.id.redo_button);
            assertArrayEquals(states[i], new int[]{paint(a, 452, 452), paint(a, 100, 512)});
        }
        assertEquals(3, stack(a, "undoStack").size());
        assertTrue(stack(a, "redoStack").isEmpty());
    }

    @Test
    public void c4_tappingSecondaryOrTertiarySwapsItWithThePrimary() throws Exception {
        ColoringActivity a = open();
        press(a, R.id.secondary_swatch);
        // A press swaps the pressed slot with the primary: (BLUE, BLACK, BROWN) becomes (BLACK,
        // BLUE, BROWN), and pressing the tertiary next gives (BROWN, BLUE, BLACK).
        assertSwatches(a, BLACK, BLUE, BROWN);
        press(a, R.id.tertiary_swatch);
        assertSwatches(a, BROWN, BLUE, BLACK);
        tapPixel(a, 512, 512);
        assertEquals(BROWN, paint(a, 512, 512));

        // a light colour gets the white frame in whichever slot it moves to
        fragment(a).applyPaletteColor(0, 0);
        ImageView secondaryFrame = a.findViewById(R.id.palette_container).findViewById(R.id.secondary_swatch_frame);
        assertNull(secondaryFrame.getDrawable());
        press(a, R.id.secondary_swatch);
        assertSwatches(a, BROWN, Color.WHITE, BLUE);
        assertNotNull(secondaryFrame.getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.primary_swatch_frame)).getDrawable());
    }

    @Test
    public void c5_paletteButtonSlidesThePanelAndAPickedColourBecomesPrimary() throws Exception {
        ColoringActivity a = open();
        View panel = a.findViewById(R.id.palette_panel);
        TextView title = a.findViewById(R.id.category_title);
        assertEquals(View.GONE, panel.getVisibility());
        press(a, R.id.palette_button);
        // The slide is animated, so visibility is checked only after the clock has moved past it.
        wait(400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(10, ((ViewPager) a.findViewById(R.id.palette_pager)).getAdapter().getCount());
        assertEquals("Basic", title.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.previous_button).getVisibility());
        // Ten pages: nine presses of next reach the last page, where next hides, and the first
        // page hides previous.
        for (int i = 0; i < 9; i++) {
            press(a, R.id.next_button);
        }
        assertEquals("Sunset", title.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.next_button).getVisibility());
        press(a, R.id.previous_button);
        assertEquals("Broken glass", title.getText().toString());
        press(a, R.id.palette_button);
        wait(400);
        assertEquals(View.GONE, panel.getVisibility());

        press(a, R.id.palette_button);
        wait(400);
        // Picking a colour closes the panel and shifts the swatches: peach becomes primary, BLUE
        // and BLACK move down, and BROWN drops off.
        panel.findViewWithTag("8:2").performClick();
        wait(400);
        assertEquals(View.GONE, panel.getVisibility());
        int peach = Color.parseColor("#FFD3B6");
        assertSwatches(a, peach, BLUE, BLACK);
        tapPixel(a, 512, 512);
        assertEquals(peach, paint(a, 512, 512));
    }

    @Test
    public void c6_switchLayoutSwapsTheBarsAndTheStoredChoiceIsShownOnReopen() throws Exception {
        ColoringActivity a = open();
        assertTrue(altShown(a));
        press(a, R.id.switch_layout_button);
        // The stored flag is the inverse of altShown: true means the bar with the swatches first.
        assertFalse(altShown(a));
        assertTrue(new AppLaunchStats(context).isAlternateLayout());
        // Switching the layout keeps the swatch colours.
        assertSwatches(a, BLUE, BLACK, BROWN);

        // A fresh screen reads the stored flag, so it opens with the bar chosen last time.
        ColoringActivity b = open();
        assertFalse(altShown(b));
        press(b, R.id.switch_layout_button);
        assertTrue(altShown(b));
        assertFalse(new AppLaunchStats(context).isAlternateLayout());
        press(b, R.id.switch_layout_button);
        assertFalse(altShown(b));
        assertTrue(new AppLaunchStats(context).isAlternateLayout());
    }

    @Test
    public void c7_pinchAndDragMoveThePictureWithTheFingersAndTapsFillUnderThem() throws Exception {
        ColoringActivity a = open();
        // The pinch centre drifts from (160, 200) to (180, 260). The picture point under the first
        // centre must stay under the moved one, within one pixel.
        double[] underFocus = pictureAt(a, 160, 200);
        pinch(a, 160, 200, 70, 110, 20, 60);
        // The spread grows from 70 to 110 per finger, a factor of about 1.57, so zoom must exceed
        // 1.2.
        assertTrue(zoom(a) > 1.2f);
        assertArrayEquals(underFocus, pictureAt(a, 180, 260), 1.0);

        double[] underFinger = pictureAt(a, 100, 300);
        drag(a, 100, 300, 150, 40);
        // The drag ends at (100 + 150, 300 + 40), and the same picture point must be under the
        // finger there.
        assertArrayEquals(underFinger, pictureAt(a, 250, 340), 1.0);

        double[] under = pictureAt(a, 200, 250);
        tap(a, 200, 250);
        FillStep step = stack(a, "undoStack").get(0);
        // The recorded step holds the picture pixel under the tapped surface point, found through
        // the zoom and pan.
        assertEquals(under[0], step.x, 1);
        assertEquals(under[1], step.y, 1);
        assertEquals(BLUE, paint(a, step.x, step.y));

        // The swatch is swapped to BLACK first, so the tap is not skipped as a same-colour fill.
        // The tap falls left of the picture and adds no step.
        assertTrue(pictureAt(a, 5, 235)[0] < 0);    // left of the picture
        press(a, R.id.secondary_swatch);
        tap(a, 5, 235);
        assertEquals(1, stack(a, "undoStack").size());
    }

    @Test
    public void c7_rotationKeepsTheZoomAndPanMadeBeforeIt() throws Exception {
        ActivityController<ColoringActivity> screen = Robolectric.buildActivity(ColoringActivity.class,
                ColoringActivity.createIntent(context, floras0, false)).setup();
        idle();
        ColoringActivity a = screen.get();
        pinch(a, 160, 200, 70, 110, 20, 60);
        drag(a, 100, 300, 150, 40);
        float[] viewport = {zoom(a), renderer(a).getPanX(), renderer(a).getPanY()};
        ColoringActivity rotated = screen.recreate().get();
        idle();
        // Zoom and both pan values must survive recreation to within 0.001.
        assertArrayEquals(viewport, new float[]{zoom(rotated), renderer(rotated).getPanX(), renderer(rotated).getPanY()}, 0.001f);
    }

    @Test
    public void c8_quitAsksThenSavesWhatWasPaintedAndFinishes() throws Exception {
        ColoringActivity a = open();
        // Back on an untouched picture leads to the same quit dialog. Confirming finishes the
        // screen and writes nothing to either store.
        a.onBackPressed();
        idle();
        click(a, "dialog_choise", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(ArtworkFileStore.findSaved(context, floras0));
        assertTrue(GalleryArtworkStore.loadAll(context).isEmpty());

        ColoringActivity b = open();
        tapPixel(b, 512, 512);
        press(b, R.id.quit_button);
        // The negative button dismisses the dialog and keeps the screen open.
        click(b, "dialog_choise", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(b.isFinishing());
        press(b, R.id.quit_button);
        click(b, "dialog_choise", DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
        assertNotNull(ArtworkFileStore.findSaved(context, floras0));
        // Confirming saves the paint both as saved work and as a new gallery entry. Both files
        // show the blue inside.
        assertEquals(BLUE, file(ArtworkFileStore.getFileName(floras0)).getPixel(452, 452));
        String entry = GalleryArtworkStore.loadAll(context).keySet().iterator().next();
        assertEquals(BLUE, file(entry).getPixel(452, 452));
    }

    @Test
    public void c9_shareSavesThenOpensTheShareScreen() throws Exception {
        ColoringActivity a = open();
        press(a, R.id.share_button);
        // Sharing a blank picture flags it empty and saves nothing.
        Intent empty = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), empty.getComponent().getClassName());
        assertTrue(empty.getBooleanExtra("EXTRA_IS_EMPTY", false));
        assertNull(ArtworkFileStore.findSaved(context, floras0));

        tapPixel(a, 512, 512);
        press(a, R.id.share_button);
        Intent painted = shadowOf(a).getNextStartedActivity();
        assertFalse(painted.getBooleanExtra("EXTRA_IS_EMPTY", true));
        // After a fill, sharing saves the paint as work but adds no gallery entry.
        assertEquals(BLUE, file(ArtworkFileStore.getFileName(floras0)).getPixel(452, 452));
        assertTrue(GalleryArtworkStore.loadAll(context).isEmpty());
    }

    // --- rules

    @Test
    public void noOpTapsKeepPixelsUndoAndRedo() throws Exception {
        ColoringActivity a = open();
        tapPixel(a, 512, 512);
        tapPixel(a, 100, 512);
        // A tap on the line paints nothing and adds no step.
        tapPixel(a, 200, 512);                       // on the line
        assertEquals(CLEAR, paint(a, 200, 512));
        assertEquals(2, stack(a, "undoStack").size());
        press(a, R.id.undo_button);
        // After the undo, a tap on the already blue inside is a no-op. It leaves the redo stack
        // alone, so the outside fill can still be redone.
        tapPixel(a, 452, 452);                       // same colour
        assertEquals(1, stack(a, "undoStack").size());
        press(a, R.id.redo_button);
        assertEquals(BLUE, paint(a, 100, 512));
        assertEquals(2, stack(a, "undoStack").size());
    }

    @Test
    public void zoomIsClampedBetween1And16_5() throws Exception {
        ColoringActivity a = open();
        for (int i = 0; i < 10; i++) {
            // Each pinch doubles the spread, from 70 to 140. Ten doublings would reach 1024, so
            // only the clamp holds zoom at 16.5.
            pinch(a, 160, 235, 70, 140, 0, 0);
        }
        assertEquals(16.5f, zoom(a), 0.001f);
        for (int i = 0; i < 10; i++) {
            // Ten halvings bring zoom down to the floor of 1.
            pinch(a, 160, 235, 140, 70, 0, 0);
        }
        assertEquals(1f, zoom(a), 0.001f);
    }

    @Test
    public void fromTheGalleryItsPaintIsEditedAndItsEntryReplaced() throws Exception {
        // The old timestamp lets the test prove the entry is rewritten with a new one.
        floras0.setModified(1000L);
        GalleryArtworkStore.write(redLayer(), context, floras0);
        // true opens the picture from the gallery, so its paint comes from the gallery entry.
        ColoringActivity a = start(ColoringActivity.createIntent(context, floras0, true));
        assertEquals(Color.RED, paint(a, 512, 512));
        tapPixel(a, 512, 512);
        press(a, R.id.quit_button);
        click(a, "dialog_choise", DialogInterface.BUTTON_POSITIVE);
        // Quitting from the gallery writes no saved work. It replaces the one gallery entry
        // instead of adding a second.
        assertNull(ArtworkFileStore.findSaved(context, floras0));
        Map<String, ColoringCollection> gallery = GalleryArtworkStore.loadAll(context);
        assertEquals(1, gallery.size());
        assertNotEquals(1000L, gallery.values().iterator().next().getTimestamp());
        Bitmap saved = file(gallery.keySet().iterator().next());
        assertEquals(BLUE, saved.getPixel(452, 452));
        // Only the tapped region changes: the inside turns blue and the red outside is kept.
        assertEquals(Color.RED, saved.getPixel(100, 512));
    }
}
