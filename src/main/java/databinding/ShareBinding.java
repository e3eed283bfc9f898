package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import com.norlalor.peppo8.R;

/**
 * Views of share.xml (the share screen). Hand-written in place of the class that data binding
 * would generate for this layout.
 */
public class ShareBinding {

    private final View root;

    public final ImageView artworkImage;
    public final ImageView previewImage;
    public final Button saveButton;
    public final Button shareButton;
    public final Button closeButton;

    private ShareBinding(View root) {
        this.root = root;
        this.artworkImage = (ImageView) root.findViewById(R.id.artwork_image);
        this.previewImage = (ImageView) root.findViewById(R.id.preview_image);
        this.saveButton = (Button) root.findViewById(R.id.save_button);
        this.shareButton = (Button) root.findViewById(R.id.share_button);
        this.closeButton = (Button) root.findViewById(R.id.close_button);
    }

    /**
     * Inflates share with no parent and looks up its views. The component is not used.
     */
    public static ShareBinding inflate(LayoutInflater inflater, DataBindingComponent component) {
        return new ShareBinding(inflater.inflate(R.layout.share, null, false));
    }

    public View getRoot() {
        return this.root;
    }
}
