package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.norlalor.peppo8.R;

/**
 * Views of palette_layout_alt.xml (the palette bar, swatches on the right), which has the same
 * views as palette_layout.xml. Hand-written in place of the class that data binding would
 * generate for this layout.
 */
public class PaletteLayoutAltBinding extends PaletteLayoutBinding {

    private PaletteLayoutAltBinding(View root) {
        super(root);
    }

    /**
     * Inflates palette_layout_alt with no parent and looks up its views. The component is not used.
     */
    public static PaletteLayoutAltBinding inflate(LayoutInflater inflater, DataBindingComponent component) {
        return new PaletteLayoutAltBinding(inflater.inflate(R.layout.palette_layout_alt, null, false));
    }
}
