package dialogs;

import android.content.DialogInterface;

import com.norlalor.peppo8.R;

import data.ColoringCollection;

/**
 * Asked when a gallery artwork is tapped: edit it on the colouring screen, share it, or delete it
 * from the gallery.
 */
public class GalleryDialog extends ChoiceDialog {

    public interface Listener {
        void onEdit();

        void onShare();

        void onDelete();
    }

    private Listener listener;

    /**
     * The caller's listener already holds the artwork, so the dialog keeps none of it.
     */
    public static GalleryDialog newInstance(ColoringCollection collection) {
        return new GalleryDialog();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.my_galery);
    }

    @Override
    protected int[] getLabels() {
        return new int[]{R.string.dialog_edit, R.string.dialog_delete, R.string.dialog_share};
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (this.listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.listener.onEdit();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            this.listener.onShare();
        } else {
            this.listener.onDelete();
        }
    }
}
