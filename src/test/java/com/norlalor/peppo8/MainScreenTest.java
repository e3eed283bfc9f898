/*
 * Drives MainActivity through Robolectric's activity controller and checks navigation, the picture
 * and gallery lists, their dialogs, the rate tab, the daily alarm and the reminder it starts.
 * Child screens are never launched: returnFrom takes the intent MainActivity started for a result,
 * checks its target and feeds RESULT_OK back, which is how refreshes after a result are tested.
 * Saved work and gallery artworks are written through the two file stores before the screen
 * starts. Launch count and the rated flag are set through AppLaunchStats, which the app reads too.
 * tearDown resets Glide and the default time zone after each test.
 */
package com.norlalor.peppo8;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norlalor.peppo8.activity.ColoringActivity;
import com.norlalor.peppo8.activity.MainActivity;
import com.norlalor.peppo8.activity.ShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import data.ArtworkFileStore;
import data.ColoringCollection;
import data.GalleryArtworkStore;
import data.PhotoCategory;
import prefs.AppLaunchStats;
import services.ReminderService;

/** The main screen (jobs M1 to M8), driven from MainActivity as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same stored values as the app, so a count set here is the one start
     * increments.
     */
    private final AppLaunchStats stats = new AppLaunchStats(app);
    /**
     * Saved before any test changes the default zone, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds the most recently started screen, which recreate and pause/resume act on.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Drops the Glide instance and its caches, so images loaded in one test are not reused by
        // the next.
        Glide.tearDown();
        TimeZone.setDefault(zone);
    }

    @Test
    public void startShowsCollectionsCountsTheLaunchAndSchedulesTheDailyReminder() {
        // a zone where it is now 20:xx, past today's 17:30: the first reminder is tomorrow's
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((32 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        MainActivity a = start();
        assertEquals("COLLECTIONS", title(a));
        assertEquals(1, list(a, R.id.collections_list).getAdapter().getItemCount());
        assertEquals("FLORAS", ((TextView) row(a, R.id.collections_list, 0).findViewById(R.id.text_view)).getText());
        assertEquals(View.GONE, a.findViewById(R.id.back_button).getVisibility());
        // The first start counts as launch 1, which is too early for the rate tab.
        assertEquals(1, stats.getLaunchCount());
        assertEquals("no rate tab at the first launch", View.GONE, a.findViewById(R.id.rate_tab).getVisibility());

        ScheduledAlarm alarm = alarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Local time is past 17:30, so the trigger is tomorrow's, less than a day ahead.
        assertTrue(ahead > 0 && ahead < AlarmManager.INTERVAL_DAY);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(ReminderService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A second start counts launch 2. The alarm must still be a single entry, because the same
        // PendingIntent replaces it.
        start();
        assertEquals(2, stats.getLaunchCount());
        assertEquals("the alarm is replaced, not stacked", 1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void tappingFlorasShowsItsSectionAndPictures0To16() {
        MainActivity a = openFloras();
        assertEquals("FLORAS", title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.collections_list).getVisibility());
        // 18 rows: a header at position 0, then pictures 0 to 16, so position p opens picture p −
        // 1.
        assertEquals(18, list(a, R.id.pictures_list).getAdapter().getItemCount());
        assertEquals(a.getString(R.string.collection) + " 1", ((TextView) row(a, R.id.pictures_list, 0)).getText().toString());
        tap(a, R.id.pictures_list, 1);
        assertEquals(0, picture(returnFrom(a, ColoringActivity.class)).getIndex());
        tap(a, R.id.pictures_list, 17);
        assertEquals(16, picture(returnFrom(a, ColoringActivity.class)).getIndex());
    }

    @Test
    public void backButtonAndBackKeyReturnToCategoriesAndBackAtTheTopFinishes() {
        MainActivity a = openFloras();
        // The back button and the back key both return to the categories. At the categories, back
        // finishes the screen.
        click(a, R.id.back_button);
        assertCategories(a);
        tap(a, R.id.collections_list, 0);
        backKey(a);
        assertCategories(a);
        assertFalse(a.isFinishing());
        backKey(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreatingKeepsThePictureListAndIsNoNewLaunch() {
        openFloras();
        // Recreation keeps the open section and does not count as a launch.
        MainActivity a = controller.recreate().get();
        idle();
        assertEquals("FLORAS", title(a));
        assertEquals(18, list(a, R.id.pictures_list).getAdapter().getItemCount());
        assertEquals(1, stats.getLaunchCount());
        tap(a, R.id.pictures_list, 2);
        assertEquals(1, picture(returnFrom(a, ColoringActivity.class)).getIndex());
        backKey(a);
        assertCategories(a);
    }

    @Test
    public void tappingAPictureWithoutSavedWorkStartsColouringItAndItsResultRedrawsTheList() {
        MainActivity a = openFloras();
        boolean[] redrawn = {false};
        // Set up to see the adapter's data-change notification that follows the result.
        list(a, R.id.pictures_list).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        tap(a, R.id.pictures_list, 3);
        // Without saved work no dialog appears, and the tap starts colouring at once.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog_collection"));
        Intent colouring = returnFrom(a, ColoringActivity.class);
        assertEquals(2, picture(colouring).getIndex());
        assertEquals(PhotoCategory.FLORAS, picture(colouring).getCategory());
        assertFalse(colouring.getBooleanExtra("EXTRA_STARTED_GALLERY", true));
        assertTrue("the 412 result redraws the picture list", redrawn[0]);
    }

    @Test
    public void savedPictureShowsItsPaintAndItsDialogContinuesSharesOrRestarts() {
        ColoringCollection saved = savedWork(0, 1000L);
        MainActivity a = openFloras();
        // Glide loads off the main thread, so the row is polled until both images are set.
        waitFor(() -> shown(a, 1, R.id.image_view) != null && shown(a, 1, R.id.image_view_bitmap) != null);
        assertEquals(Color.RED, shown(a, 1, R.id.image_view_bitmap).getPixel(0, 0));
        // Position 2 is picture 1, which has no saved work.
        assertNull("picture 1 has no saved work", shown(a, 2, R.id.image_view_bitmap));

        tap(a, R.id.pictures_list, 1);
        press(a, "dialog_collection", BUTTON_POSITIVE);
        assertEquals(0, picture(returnFrom(a, ColoringActivity.class)).getIndex());

        tap(a, R.id.pictures_list, 1);
        // The neutral button shares only, and passes the gallery flag as false.
        press(a, "dialog_collection", BUTTON_NEUTRAL);
        Intent share = returnFrom(a, ShareActivity.class);
        assertTrue(share.getBooleanExtra("EXTRA_STARTED_ONLY_SHARE", false));
        assertFalse(share.getBooleanExtra("EXTRA_STARTED_GALLERY", true));

        tap(a, R.id.pictures_list, 1);
        press(a, "dialog_collection", BUTTON_NEGATIVE);
        // Negative deletes the saved work before colouring starts again from blank.
        assertNull(ArtworkFileStore.findSaved(app, saved));
        returnFrom(a, ColoringActivity.class);
        assertNull("the redrawn row shows no saved image", shown(a, 1, R.id.image_view_bitmap));
    }

    @Test
    public void aRowReboundToAPictureWithoutSavedWorkDropsThePendingSavedImage() {
        savedWork(0, 1000L);
        MainActivity a = openFloras();
        // The new timestamp changes the saved image, so it must be loaded from disk again.
        savedWork(0, 2000L);                         // a new version, not in Glide's memory cache
        // The views are captured before rebinding, because the holders keep and reuse them.
        ImageView recycled = savedImage(a, 1), other = savedImage(a, 2);
        RecyclerView pictures = list(a, R.id.pictures_list);
        // Raw cast, so onBindViewHolder can be called with any holder directly.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) pictures.getAdapter();
        // Both holders now ask for picture 0's saved image. Holder 1 is then rebound to picture 1,
        // which has none.
        adapter.onBindViewHolder(pictures.findViewHolderForAdapterPosition(2), 1);
        adapter.onBindViewHolder(pictures.findViewHolderForAdapterPosition(1), 1);
        adapter.onBindViewHolder(pictures.findViewHolderForAdapterPosition(1), 2);
        waitFor(() -> other.getDrawable() != null);  // the load both rows asked for is done
        // Once the shared load has landed in the other row, the rebound row must hold an empty
        // drawable, not picture 0's image.
        assertNull(((BitmapDrawable) recycled.getDrawable()).getBitmap());
    }

    @Test
    public void galleryTabListsArtworksNewestFirstAndEditsSharesAndDeletes() {
        // Two gallery artworks, at times 1000 and 2000, and one saved work that must not be
        // listed.
        ColoringCollection oldest = gallery(2, 1000L);
        gallery(5, 2000L);
        savedWork(7, 3000L);
        MainActivity a = start();
        click(a, R.id.gallery_tab);
        assertEquals("MY GALLERY", title(a));
        assertEquals("saved work is not a gallery artwork", 2, list(a, R.id.gallery_list).getAdapter().getItemCount());

        // Newest first, so row 0 is picture 5 (time 2000).
        tap(a, R.id.gallery_list, 0);
        press(a, "dialog_gallery", BUTTON_NEUTRAL);
        Intent share = returnFrom(a, ShareActivity.class);
        assertTrue(share.getBooleanExtra("EXTRA_STARTED_GALLERY", false));
        assertEquals(5, picture(share).getIndex());

        // Added while the list is shown. It appears only after the returned result makes the list
        // read the gallery again.
        gallery(9, 3000L);
        tap(a, R.id.gallery_list, 0);
        press(a, "dialog_gallery", BUTTON_POSITIVE);
        Intent edit = returnFrom(a, ColoringActivity.class);
        assertEquals(5, picture(edit).getIndex());
        assertTrue(edit.getBooleanExtra("EXTRA_STARTED_GALLERY", false));
        assertEquals("the 232 result re-reads the gallery", 3, list(a, R.id.gallery_list).getAdapter().getItemCount());

        // With three entries, row 2 is the oldest, picture 2. Deleting it removes its file and the
        // row.
        tap(a, R.id.gallery_list, 2);
        press(a, "dialog_gallery", BUTTON_NEGATIVE);
        assertFalse(GalleryArtworkStore.loadAll(app).containsKey(GalleryArtworkStore.getFileName(oldest)));
        assertEquals(2, list(a, R.id.gallery_list).getAdapter().getItemCount());
    }

    @Test
    public void rateTabRateMarksRatedOpensTheMarketAndHidesOnResumeCancelDoesNothing() {
        // Set to 3, so the start below counts launch 4, the first that shows the rate tab.
        stats.setLaunchCount(3);
        MainActivity a = start();
        click(a, R.id.rate_tab);
        // Cancel starts nothing, leaves the rated flag unset and keeps the tab.
        press(a, "dialog_rate", BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(stats.isRated());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rate_tab).getVisibility());

        click(a, R.id.rate_tab);
        press(a, "dialog_rate", BUTTON_POSITIVE);
        assertTrue(stats.isRated());
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.norlalor.peppo8", market.getDataString());
        // The tab hides only when the screen resumes after the store has opened, not right after
        // the tap.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.rate_tab).getVisibility());
    }

    @Test
    public void reminderServicePostsANotificationThatOpensTheApp() {
        start();
        // Uses the exact intent the alarm would deliver.
        Intent alarmIntent = shadowOf(alarm().operation).getSavedIntent();
        // Flags 0 and start id 1. The service stops itself for that id within this one call.
        ReminderService service = Robolectric.buildService(ReminderService.class, alarmIntent).create().startCommand(0, 1).get();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.reminder_title), shadowOf(posted.get(0)).getContentTitle());
        assertTrue(shadowOf(posted.get(0).contentIntent).isActivity());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens the categories screen.
        assertEquals("COLLECTIONS", title(Robolectric.buildActivity(MainActivity.class, open).setup().get()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rateTabIsHiddenUpToTheThirdLaunchShownFromTheFourthAndHiddenOnceRated() {
        // Set to 2, so the next start is launch 3 and the tab stays hidden. The start after that
        // is launch 4 and shows it. Once rated, it hides again.
        stats.setLaunchCount(2);
        assertEquals(View.GONE, start().findViewById(R.id.rate_tab).getVisibility());
        assertEquals(View.VISIBLE, start().findViewById(R.id.rate_tab).getVisibility());
        stats.setRated(true);
        assertEquals(View.GONE, start().findViewById(R.id.rate_tab).getVisibility());
    }

    private MainActivity start() {
        // Each call replaces the controller, so later recreate or pause acts on the newest screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private MainActivity openFloras() {
        MainActivity a = start();
        tap(a, R.id.collections_list, 0);
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of running the looper and sleeping 10 ms, about 5 s, for work on other
        // threads such as image loads.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private static void backKey(Activity a) {
        // Both DOWN and UP are sent, since back handling may act on the key's release.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title_text)).getText().toString();
    }

    private static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    private static View row(Activity a, int listId, int position) {
        // Scrolls first, because findViewHolderForAdapterPosition gives null for a row that is not
        // laid out.
        list(a, listId).scrollToPosition(position);
        idle();
        return list(a, listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The image a picture row shows in the given view (stock or saved on top), or null. */
    private static Bitmap shown(Activity a, int position, int imageId) {
        Drawable shown = ((ImageView) row(a, R.id.pictures_list, position).findViewById(imageId)).getDrawable();
        // A missing drawable gives null instead of failing the cast.
        return shown == null ? null : ((BitmapDrawable) shown).getBitmap();
    }

    private static ImageView savedImage(Activity a, int position) {
        return row(a, R.id.pictures_list, position).findViewById(R.id.image_view_bitmap);
    }

    private static void tap(Activity a, int listId, int position) {
        row(a, listId, position).performClick();
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void press(MainActivity a, String tag, int button) {
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static void assertCategories(Activity a) {
        assertEquals("COLLECTIONS", title(a));
        assertEquals(View.GONE, a.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.collections_list).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pictures_list).getVisibility());
    }

    /** The screen the app started for a result, once the user has come back from it. */
    private static Intent returnFrom(Activity a, Class<?> screen) {
        // Takes and removes the next for-result intent, so each call checks one started screen.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Delivers RESULT_OK with no data, as if the user came back, so result handling such as
        // list refreshes runs.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        return started;
    }

    private static ColoringCollection picture(Intent intent) {
        return (ColoringCollection) intent.getSerializableExtra("EXTRA_COLLECTION_OBJECT");
    }

    private ScheduledAlarm alarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    private static ColoringCollection artwork(int index, long time) {
        ColoringCollection artwork = new ColoringCollection(index, PhotoCategory.FLORAS);
        artwork.setModified(time);
        return artwork;
    }

    private ColoringCollection savedWork(int index, long time) {
        ColoringCollection work = artwork(index, time);
        // The store is prepared before the write, in the same order for both stores.
        ArtworkFileStore.prepare(app, work);
        ArtworkFileStore.write(paint(), app, work);
        return work;
    }

    private ColoringCollection gallery(int index, long time) {
        ColoringCollection artwork = artwork(index, time);
        GalleryArtworkStore.prepare(app, artwork);
        GalleryArtworkStore.write(paint(), app, artwork);
        return artwork;
    }

    private static Bitmap paint() {
        // A small opaque red image, so any pixel read back, such as (0, 0), is RED.
        Bitmap paint = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        paint.eraseColor(Color.RED);
        return paint;
    }
}

