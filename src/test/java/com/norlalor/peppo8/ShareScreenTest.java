/*
 * Drives the share screen through Robolectric with native graphics, reaching it the way a user
 * does: a paint bitmap is written to the file store or the gallery store, MainActivity is built,
 * rows and then a dialog's neutral button are clicked, and the intent that this starts opens
 * ShareActivity. The tests then press Save, Share or Close, or call onRequestPermissionsResult
 * directly, and check toasts, broadcasts, started activities and the single PNG left in the
 * Pictures album. Saving and image loading finish off the main thread, so await polls the main
 * looper until a condition holds, while idle only runs what is already posted. The rate prompt is
 * tested by setting the stored launch count before the screen starts.
 */
package com.norlalor.peppo8;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norlalor.peppo8.activity.MainActivity;
import com.norlalor.peppo8.activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import data.ArtworkFileStore;
import data.ColoringCollection;
import data.GalleryArtworkStore;
import data.PhotoCategory;
import prefs.AppLaunchStats;

/** The share screen (ShareActivity with ShareFragment), jobs S1 to S5. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenTest {

    /**
     * The order matters: assertArrayEquals compares this array element by element against the
     * permissions the screen requests.
     */
    private static final String[] BOTH = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Both entries are 0, the value of PackageManager.PERMISSION_GRANTED, so feeding this array
     * reports both permissions as granted.
     */
    private static final int[] GRANTED = {0, 0};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by fromPictureList, rateShown and the wide-artwork test, so they all write to and
     * read the same picture's paint file.
     */
    private final ColoringCollection picture = new ColoringCollection(0, PhotoCategory.FLORAS);

    @Before
    public void mountStorage() {
        // Makes the save path see mounted storage by default; one test later switches this to
        // unmounted to reach the not-available toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the public directories at the external storage root, so albumDir and the screen's
        // own save resolve to the same Pictures folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void previewShowsOutlineAndSavedPaintFromFileStoreAndGallery() throws Exception {
        // Both entry paths must give the same result: the outline resource in one view and the
        // saved red paint in the other.
        for (ShareActivity share : new ShareActivity[]{fromPictureList(), fromGallery()}) {
            ImageView artwork = share.findViewById(R.id.artwork_image);
            ImageView preview = share.findViewById(R.id.preview_image);
            assertEquals(R.drawable.floras_0, shadowOf(artwork.getDrawable()).getCreatedFromResId());
            // The preview bitmap is loaded asynchronously, so its drawable stays null until await
            // has idled the looper enough times.
            await(() -> preview.getDrawable() != null);
            Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            // The test paint fills 350 to 650 on a 1024 square, so the middle of any scaled copy
            // lands inside the red area.
            assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }

    @Test
    public void saveWritesPaintAndOutlineOnWhiteIntoPictures() throws Exception {
        grant();
        ShareActivity share = fromPictureList();
        share.findViewById(R.id.save_button).performClick();
        await(() -> app.getString(R.string.gallery_success).equals(ShadowToast.getTextOfLatestToast()));

        File png = savedPng();
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        // On the 1024 square, 450,450 lies inside the red rectangle from 350 to 650, so the paint
        // layer must survive into the saved file.
        assertEquals(Color.RED, saved.getPixel(450, 450));
        // The test expects this spot outside the paint to come out black, which shows the outline
        // was drawn over the paint.
        assertEquals(Color.BLACK, saved.getPixel(192, 450));
        // Neither the paint nor the outline is expected at 900,900, so black or transparent here
        // would mean the white background was not laid down.
        assertEquals(Color.WHITE, saved.getPixel(900, 900));
        // The first broadcast must be the media scan for the exact file that savedPng finds.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(png), scan.getData());
        // Drains every started activity; Save alone must not open the share chooser.
        for (Intent started; (started = shadowOf(share).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }
    }

    @Test
    public void saveKeepsTheShapeOfAWideArtworkWithTheOutlineOverIt() throws Exception {
        grant();
        ShareActivity share = fromPictureList();
        Bitmap wide = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // This overwrites the square paint with a red 1024 by 512 bitmap, so the saved file should
        // take this shape rather than the outline's.
        ArtworkFileStore.write(wide, app, picture);
        share.findViewById(R.id.save_button).performClick();
        await(() -> app.getString(R.string.gallery_success).equals(ShadowToast.getTextOfLatestToast()));

        Bitmap saved = BitmapFactory.decodeFile(savedPng().getPath());
        assertEquals(1024, saved.getWidth());
        assertEquals(512, saved.getHeight());
        assertEquals(Color.RED, saved.getPixel(900, 450));
        // The y is 225, half of the 450 used in the square test, matching the halved height, so
        // the outline is expected to be fitted to the wide shape.
        assertEquals(Color.BLACK, saved.getPixel(192, 225));
    }

    @Test
    public void saveWithoutPermissionAsksThenSavesOnGrantAndToastsWhenUnmounted() throws Exception {
        ShareActivity share = fromPictureList();
        share.findViewById(R.id.save_button).performClick();
        // The same code, 73, is passed back to onRequestPermissionsResult below; results with any
        // other code are expected to be ignored.
        assertEquals(73, shadowOf(share).getLastRequestedPermission().requestCode);
        assertArrayEquals(BOTH, shadowOf(share).getLastRequestedPermission().requestedPermissions);
        // Without permission no progress dialog may show yet; the save only starts once the grant
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        grant();
        // Permissions are granted in the shadow first so the screen's own check passes when the
        // result comes back.
        share.onRequestPermissionsResult(73, BOTH, GRANTED);
        await(() -> app.getString(R.string.gallery_success).equals(ShadowToast.getTextOfLatestToast()));
        savedPng();

        // Calling the result again after unmounting tests the storage check on its own: it must
        // toast right away, without posting any work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        share.onRequestPermissionsResult(73, BOTH, GRANTED);
        assertEquals(app.getString(R.string.gallery_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenOnlyWriteIsMissingItIsAskedAloneAndItsGrantSaves() throws Exception {
        // READ is already granted here, so the request should hold WRITE alone, as a one-element
        // array.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ShareActivity share = fromPictureList();
        share.findViewById(R.id.save_button).performClick();
        String[] write = {WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(write, shadowOf(share).getLastRequestedPermission().requestedPermissions);
        grant();
        share.onRequestPermissionsResult(73, write, new int[]{0});
        await(() -> app.getString(R.string.gallery_success).equals(ShadowToast.getTextOfLatestToast()));
        savedPng();
    }

    @Test
    public void permissionResultsThatDoNotGrantBothStartNoSave() {
        ShareActivity share = fromPictureList();
        // Three results that must start nothing: a wrong code, a denial (-1) for WRITE, and empty
        // arrays such as an interrupted request.
        share.onRequestPermissionsResult(74, BOTH, GRANTED);
        share.onRequestPermissionsResult(73, BOTH, new int[]{0, -1});
        share.onRequestPermissionsResult(73, new String[0], new int[0]);
        // Idling runs anything these calls posted, so a save that was wrongly started would show
        // its dialog or toast before the asserts.
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesThenOpensChooserWithFileProviderUri() throws Exception {
        grant();
        ShareActivity share = fromPictureList();
        share.findViewById(R.id.share_button).performClick();
        // Share saves first, so it waits for the same success toast as Save before the chooser is
        // checked.
        await(() -> app.getString(R.string.gallery_success).equals(ShadowToast.getTextOfLatestToast()));

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.norlalor.peppo8.fileprovider", uri.getAuthority());
        // The content URI's last segment must equal the saved PNG's name, tying the shared URI to
        // the file written to the album.
        assertEquals(savedPng().getName(), uri.getLastPathSegment());
    }

    @Test
    public void ratePromptAtLaunchFiveUnlessRatedOrOnlySharing() {
        new AppLaunchStats(app).setLaunchCount(5);
        // With onlyShare true the prompt stays hidden even at launch count 5.
        assertFalse(rateShown(true));
        ShareActivity share = start(ShareActivity.createIntent(app, picture, false, false, false));
        DialogFragment rate = (DialogFragment) share.getSupportFragmentManager().findFragmentByTag("dialog_rate");
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the positive button must both store the rated flag and open the store page;
        // once rated, the prompt stays hidden at count 5.
        assertTrue(new AppLaunchStats(app).isRated());
        assertEquals(Uri.parse("market://details?id=com.norlalor.peppo8"), shadowOf(share).getNextStartedActivity().getData());
        assertFalse(rateShown(false));
    }

    @Test
    public void ratePromptOnlyAtItsLaunchCounts() {
        for (int count : new int[]{4, 5, 6, 9, 14, 19, 24, 30, 31}) {
            new AppLaunchStats(app).setLaunchCount(count);
            // Of the counts tried, only 5, 9, 14, 19, 24 and 30 show the prompt; 4, 6 and 31 must
            // not.
            boolean expected = count == 5 || count == 9 || count == 14 || count == 19 || count == 24 || count == 30;
            assertEquals("launch " + count, expected, rateShown(false));
        }
    }

    @Test
    public void closeFinishes() {
        ShareActivity share = fromPictureList();
        share.findViewById(R.id.close_button).performClick();
        assertTrue(share.isFinishing());
    }

    // ---- helpers ----

    /** Saves a red square as the picture's paint layer, opens it from the picture list and picks Share. */
    private ShareActivity fromPictureList() {
        ArtworkFileStore.prepare(app, picture);
        // A modified time is set before writing, so the picture counts as having saved paint when
        // the list loads.
        picture.setModified(1000L);
        ArtworkFileStore.write(paint(), app, picture);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clickRow(main, R.id.collections_list, 0);
        // Row 1 of the pictures list is clicked, which in this setup opens dialog_collection for
        // the prepared picture.
        clickRow(main, R.id.pictures_list, 1);
        return shareFromDialog(main, "dialog_collection");
    }

    /** The same paint saved in the gallery, shared from the gallery tab. */
    private ShareActivity fromGallery() {
        ColoringCollection art = new ColoringCollection(0, PhotoCategory.FLORAS);
        GalleryArtworkStore.prepare(app, art);
        art.setModified(2000L);
        GalleryArtworkStore.write(paint(), app, art);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.gallery_tab).performClick();
        idle();
        clickRow(main, R.id.gallery_list, 0);
        return shareFromDialog(main, "dialog_gallery");
    }

    private ShareActivity shareFromDialog(MainActivity main, String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The screen is started with the intent MainActivity passed to startActivityForResult, so
        // it receives the same extras as in the app.
        return start(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private static void clickRow(MainActivity main, int listId, int row) {
        RecyclerView list = main.findViewById(listId);
        // The click goes to the row's root_view child, not the row itself, because that is the
        // view the test taps.
        list.getChildAt(row).findViewById(R.id.root_view).performClick();
        idle();
    }

    private ShareActivity start(Intent intent) {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        idle();
        return share;
    }

    private boolean rateShown(boolean onlyShare) {
        ShareActivity share = start(ShareActivity.createIntent(app, picture, false, onlyShare, false));
        // The prompt counts as shown when its fragment is present once the screen is set up and
        // the looper is idle.
        return share.getSupportFragmentManager().findFragmentByTag("dialog_rate") != null;
    }

    private static Bitmap paint() {
        Bitmap bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(350, 350, 650, 650, red);
        return bitmap;
    }

    private void grant() {
        shadowOf(app).grantPermissions(BOTH);
    }

    private static File albumDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ColorMe");
    }

    private static File savedPng() {
        File[] files = albumDir().listFiles();
        // Exactly one PNG is expected, so a test that saved twice, or not at all, fails here.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        return files[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The save task and Glide work on real threads and post back to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of idle plus a 25 ms sleep, about 5 seconds, before the final assert
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
