/*
 * Gives the main screen typed access to its lists, tab bar, back button and title. inflate builds
 * the tree from fragment_main, and the private constructor looks up all fourteen views by id.
 * Callers then read the fields and attach getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.norlalor.peppo8.R;

/**
 * Views of fragment_main.xml (the main screen with its lists and tab bar). Hand-written in place
 * of the class that data binding would generate for this layout.
 */
public class FragmentMainBinding {

    /**
     * Root of the inflated tree; getRoot returns this same view on every call.
     */
    private final View root;

    /**
     * A field is null when fragment_main has no view with that id; a view of another type makes
     * the constructor throw ClassCastException.
     */
    public final RecyclerView collectionsList;
    public final RecyclerView picturesList;
    public final RecyclerView galleryList;
    public final LinearLayout collectionsTab;
    public final LinearLayout rateTab;
    public final LinearLayout galleryTab;
    public final ImageView backButton;
    public final TextView titleText;
    public final ImageView collectionsIcon;
    public final ImageView rateIcon;
    public final ImageView galleryIcon;
    public final TextView collectionsLabel;
    public final TextView rateLabel;
    public final TextView galleryLabel;

    /**
     * All fourteen lookups run here, once per binding, and the final fields keep those views for
     * the binding's life.
     */
    private FragmentMainBinding(View root) {
        this.root = root;
        this.collectionsList = (RecyclerView) root.findViewById(R.id.collections_list);
        this.picturesList = (RecyclerView) root.findViewById(R.id.pictures_list);
        this.galleryList = (RecyclerView) root.findViewById(R.id.gallery_list);
        this.collectionsTab = (LinearLayout) root.findViewById(R.id.collections_tab);
        this.rateTab = (LinearLayout) root.findViewById(R.id.rate_tab);
        this.galleryTab = (LinearLayout) root.findViewById(R.id.gallery_tab);
        this.backButton = (ImageView) root.findViewById(R.id.back_button);
        this.titleText = (TextView) root.findViewById(R.id.title_text);
        this.collectionsIcon = (ImageView) root.findViewById(R.id.collections_icon);
        this.rateIcon = (ImageView) root.findViewById(R.id.rate_icon);
        this.galleryIcon = (ImageView) root.findViewById(R.id.gallery_icon);
        this.collectionsLabel = (TextView) root.findViewById(R.id.collections_label);
        this.rateLabel = (TextView) root.findViewById(R.id.rate_label);
        this.galleryLabel = (TextView) root.findViewById(R.id.gallery_label);
    }

    /**
     * Inflates fragment_main with no parent and looks up its views. The component is not used.
     */
    public static FragmentMainBinding inflate(LayoutInflater inflater, DataBindingComponent component) {
        // No parent is given, so the root's layout_ attributes are ignored until a caller adds it
        // to a container.
        return new FragmentMainBinding(inflater.inflate(R.layout.fragment_main, null, false));
    }

    public View getRoot() {
        return this.root;
    }
}
