package data;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The gallery: one PNG per saved artwork in filesDir/images, named
 * "gallery_<category>_<index>_<timestamp>.png". The folder itself is the index, so saving the same
 * picture at two times gives two entries.
 */
public class GalleryArtworkStore {

    private static final String PREFIX = "gallery_";
    private static final String SUFFIX = ".png";

    /**
     * Every gallery artwork by file name. Files whose name does not parse are skipped.
     */
    public static Map<String, ColoringCollection> loadAll(Context context) {
        Map<String, ColoringCollection> result = new HashMap<>();
        String[] names = ArtworkFileStore.getImagesDir(context).list();
        if (names == null) {
            return result;
        }
        for (String name : names) {
            if (!name.startsWith(PREFIX) || !name.endsWith(SUFFIX)) {
                continue;
            }
            // Parsed from the end, as category names such as OUR_GAMES contain '_'
            String rest = name.substring(PREFIX.length(), name.length() - SUFFIX.length());
            int timeSep = rest.lastIndexOf('_');
            int indexSep = timeSep > 0 ? rest.lastIndexOf('_', timeSep - 1) : -1;
            if (indexSep <= 0) {
                continue;
            }
            try {
                ColoringCollection collection = new ColoringCollection(
                        Integer.parseInt(rest.substring(indexSep + 1, timeSep)),
                        PhotoCategory.valueOf(rest.substring(0, indexSep).toUpperCase()));
                collection.setModified(Long.parseLong(rest.substring(timeSep + 1)));
                result.put(name, collection);
            } catch (IllegalArgumentException e) {
                // not a number or not a category: not one of ours
            }
        }
        return result;
    }

    public static String getFileName(ColoringCollection collection) {
        return PREFIX + ArtworkFileStore.getDrawableName(collection) + "_" + collection.getTimestamp() + SUFFIX;
    }

    /**
     * Removes the entry under the current timestamp, so that writing after setModified replaces
     * it instead of adding a second one.
     */
    public static void prepare(Context context, ColoringCollection collection) {
        delete(context, collection);
    }

    public static void write(Bitmap bitmap, Context context, ColoringCollection collection) {
        ArtworkFileStore.writePng(bitmap, getFile(context, collection));
    }

    public static Bitmap load(Context context, ColoringCollection collection) {
        return ArtworkFileStore.readPng(getFile(context, collection));
    }

    public static void delete(Context context, ColoringCollection collection) {
        getFile(context, collection).delete();
    }

    public static Bitmap renderArtwork(Context context, ColoringCollection collection) {
        return ArtworkFileStore.orBlank(load(context, collection));
    }

    private static File getFile(Context context, ColoringCollection collection) {
        return new File(ArtworkFileStore.getImagesDir(context), getFileName(collection));
    }
}
