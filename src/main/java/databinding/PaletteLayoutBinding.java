package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import com.norlalor.peppo8.R;

/**
 * Views of palette_layout.xml (the palette bar, swatches on the left). Hand-written in place of
 * the class that data binding would generate for this layout.
 */
public class PaletteLayoutBinding {

    private final View root;

    public final ImageView primarySwatch;
    public final ImageView secondarySwatch;
    public final ImageView tertiarySwatch;
    public final ImageView primarySwatchFrame;
    public final ImageView secondarySwatchFrame;
    public final ImageView tertiarySwatchFrame;
    public final Button paletteButton;
    public final Button switchLayoutButton;

    protected PaletteLayoutBinding(View root) {
        this.root = root;
        this.primarySwatch = (ImageView) root.findViewById(R.id.primary_swatch);
        this.secondarySwatch = (ImageView) root.findViewById(R.id.secondary_swatch);
        this.tertiarySwatch = (ImageView) root.findViewById(R.id.tertiary_swatch);
        this.primarySwatchFrame = (ImageView) root.findViewById(R.id.primary_swatch_frame);
        this.secondarySwatchFrame = (ImageView) root.findViewById(R.id.secondary_swatch_frame);
        this.tertiarySwatchFrame = (ImageView) root.findViewById(R.id.tertiary_swatch_frame);
        this.paletteButton = (Button) root.findViewById(R.id.palette_button);
        this.switchLayoutButton = (Button) root.findViewById(R.id.switch_layout_button);
    }

    /**
     * Inflates palette_layout with no parent and looks up its views. The component is not used.
     */
    public static PaletteLayoutBinding inflate(LayoutInflater inflater, DataBindingComponent component) {
        return new PaletteLayoutBinding(inflater.inflate(R.layout.palette_layout, null, false));
    }

    public View getRoot() {
        return this.root;
    }
}
