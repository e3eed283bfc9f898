/*
 * Builds MainActivity through its full lifecycle under Robolectric and drains the main looper so
 * posted layout work has run. It then reads the decor view for the title and the rows the
 * collections list has laid out. The same decor view is drawn into a bitmap the size of the
 * window. texts walks a row's view tree depth first and joins the text of every TextView it meets,
 * with no separator.
 */
package com.norlalor.peppo8;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlalor.peppo8.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, under Robolectric (Android's host here): `mvn -q test -Dtest=AppLauncher`.
 * Prints what the main screen shows and writes a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main thread, such as list layout, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();

        System.out.println("Title: " + ((TextView) root.findViewById(R.id.title_text)).getText());
        RecyclerView list = root.findViewById(R.id.collections_list);
        // Only rows laid out as children are printed, not every item the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
        }

        // createBitmap rejects a zero width or height, so the decor view must already have been
        // measured and laid out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // A relative path resolves against the working directory, so the file lands in target only
        // when the test runs from the module root.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    /**
     * Example: a row holding an ImageView and a TextView showing FLORAS gives FLORAS. A view with
     * no TextView under it gives an empty string.
     */
    private static String texts(View view) {
        // A TextView ends the descent, so its own text is returned whole.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
