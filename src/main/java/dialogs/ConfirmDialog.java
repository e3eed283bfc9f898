/*
 * Builds a two-button confirm dialog. newInstance stores the title, ChoiceDialog's builder reads
 * it through getTitle and the labels through getLabels, and clicks go to the listener given by
 * setListener.
 */
package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.norlalor.peppo8.R;

/**
 * Yes or Cancel under the given title.
 */
public class ConfirmDialog extends ChoiceDialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Held only in memory, not in the arguments, so a recreated dialog has none until it is set
     * again.
     */
    private ConfirmListener listener;

    /**
     * The title goes into the arguments, which the fragment keeps across recreation, unlike the
     * listener.
     */
    public static ConfirmDialog newInstance(String title) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected int[] getLabels() {
        return new int[]{R.string.dialog_yes, R.string.dialog_cancel};
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (this.listener == null) {
            return;
        }
        // Any button other than the positive one counts as cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.listener.onConfirm();
        } else {
            this.listener.onCancel();
        }
    }
}
