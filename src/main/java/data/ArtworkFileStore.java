package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The saved paint layer of each picture: one PNG per picture in filesDir/images, with its save
 * time kept in a small preferences file. The PNG helpers are shared with GalleryArtworkStore.
 */
public class ArtworkFileStore {

    private static final String PREFS_NAME = "artwork_store";

    public static String getDrawableName(ColoringCollection collection) {
        return collection.getCategory().name().toLowerCase() + "_" + collection.getIndex();
    }

    public static String getTemplateName(ColoringCollection collection) {
        return getDrawableName(collection) + "_template";
    }

    public static String getFileName(ColoringCollection collection) {
        return getDrawableName(collection) + ".png";
    }

    public static void prepare(Context context, ColoringCollection collection) {
        getImagesDir(context);
    }

    /**
     * The entry is recorded only once the file is written, so findSaved never points at a
     * missing or half-written file.
     */
    public static void write(Bitmap bitmap, Context context, ColoringCollection collection) {
        if (writePng(bitmap, getFile(context, collection))) {
            getPrefs(context).edit().putLong(getDrawableName(collection), collection.getTimestamp()).apply();
        }
    }

    public static Bitmap load(Context context, ColoringCollection collection) {
        return readPng(getFile(context, collection));
    }

    /**
     * Returns a new collection carrying the saved timestamp, or null when the file or its entry is
     * missing.
     */
    public static ColoringCollection findSaved(Context context, ColoringCollection collection) {
        SharedPreferences prefs = getPrefs(context);
        String key = getDrawableName(collection);
        if (!prefs.contains(key) || !getFile(context, collection).exists()) {
            return null;
        }
        ColoringCollection saved = new ColoringCollection(collection.getIndex(), collection.getCategory());
        saved.setModified(prefs.getLong(key, 0));
        return saved;
    }

    public static void deleteSaved(Context context, ColoringCollection collection) {
        getFile(context, collection).delete();
        getPrefs(context).edit().remove(getDrawableName(collection)).apply();
    }

    public static Bitmap renderArtwork(Context context, ColoringCollection collection) {
        return orBlank(load(context, collection));
    }

    private static File getFile(Context context, ColoringCollection collection) {
        return new File(getImagesDir(context), getFileName(collection));
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Shared with GalleryArtworkStore: the images folder, created when missing
    static File getImagesDir(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // PNG is lossless, so every pixel (transparent ones included) comes back unchanged
    static boolean writePng(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("error", e.toString());
            return false;
        }
    }

    /**
     * Decodes at stored size (no density scaling) into a mutable ARGB_8888 bitmap the fill can
     * paint into, or returns null when there is no readable file.
     */
    static Bitmap readPng(File file) {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null && (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888)) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    // A saved layer, or the blank transparent 1024 x 1024 layer a new picture starts with
    static Bitmap orBlank(Bitmap bitmap) {
        if (bitmap != null) {
            return bitmap;
        }
        Bitmap blank = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0x00000000);
        return blank;
    }
}
