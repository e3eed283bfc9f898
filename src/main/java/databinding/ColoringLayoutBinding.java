/*
 * Gives the colouring screen typed access to its views. inflate builds the view tree from
 * coloring_layout, and the private constructor looks each view up by id. Callers then read the
 * public fields and getRoot.
 */
package databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;

import com.norlalor.peppo8.R;

/**
 * Views of coloring_layout.xml (the colouring screen). Hand-written in place of the class that
 * data binding would generate for this layout.
 */
public class ColoringLayoutBinding {

    /**
     * Top of the inflated tree, which a caller puts on screen through getRoot.
     */
    private final View root;

    /**
     * A field is null when the layout has no view with that id, and the cast throws
     * ClassCastException when the view has another type.
     */
    public final GLSurfaceView surfaceView;
    public final FrameLayout paletteContainer;
    public final LinearLayout palettePanel;
    public final ViewPager palettePager;
    public final Button previousButton;
    public final Button nextButton;
    public final TextView categoryTitle;
    public final Button undoButton;
    public final Button redoButton;
    public final Button quitButton;
    public final Button shareButton;

    /**
     * findViewById searches the whole tree under root and returns the first match, so each id
     * should be unique within the layout.
     */
    private ColoringLayoutBinding(View root) {
        this.root = root;
        this.surfaceView = (GLSurfaceView) root.findViewById(R.id.surface_view);
        this.paletteContainer = (FrameLayout) root.findViewById(R.id.palette_container);
        this.palettePanel = (LinearLayout) root.findViewById(R.id.palette_panel);
        this.palettePager = (ViewPager) root.findViewById(R.id.palette_pager);
        this.previousButton = (Button) root.findViewById(R.id.previous_button);
        this.nextButton = (Button) root.findViewById(R.id.next_button);
        this.categoryTitle = (TextView) root.findViewById(R.id.category_title);
        this.undoButton = (Button) root.findViewById(R.id.undo_button);
        this.redoButton = (Button) root.findViewById(R.id.redo_button);
        this.quitButton = (Button) root.findViewById(R.id.quit_button);
        this.shareButton = (Button) root.findViewById(R.id.share_button);
    }

    /**
     * Inflates coloring_layout with no parent and looks up its views. The component is not used.
     */
    public static ColoringLayoutBinding inflate(LayoutInflater inflater, DataBindingComponent component) {
        // With no parent, the root's layout_ attributes in the XML are ignored, so whoever adds
        // the root to a container decides its size.
        return new ColoringLayoutBinding(inflater.inflate(R.layout.coloring_layout, null, false));
    }

    public View getRoot() {
        return this.root;
    }
}
