package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.norlalor.peppo8.R;

import data.ColoringCollection;

/**
 * Asked when a picture with saved work is tapped: continue colouring it, share it, or restart it
 * blank.
 */
public class CollectionDialog extends ChoiceDialog {

    public interface Listener {
        void onContinue();

        void onShare();

        void onRestart();
    }

    private Listener listener;

    public static CollectionDialog newInstance(ColoringCollection collection) {
        CollectionDialog dialog = new CollectionDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("collection", collection);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitle() {
        ColoringCollection collection = (ColoringCollection) getArguments().getSerializable("collection");
        return getString(R.string.collection) + " " + (collection.getIndex() + 1);
    }

    @Override
    protected int[] getLabels() {
        return new int[]{R.string.dialog_continue, R.string.dialog_restart, R.string.dialog_share};
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The listener is gone after the dialog is recreated; the buttons then only close it.
        if (this.listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.listener.onContinue();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            this.listener.onShare();
        } else {
            this.listener.onRestart();
        }
    }
}
