/*
 * Two-button rate prompt built by ChoiceDialog from getTitle and getLabels; clicks reach the
 * listener set after newInstance.
 */
package dialogs;

import android.content.DialogInterface;

import com.norlalor.peppo8.R;

/**
 * Asks the user to rate the app: Rate or Cancel.
 */
public class RateDialog extends ChoiceDialog {

    public interface Listener {
        void onRate();

        void onCancel();
    }

    /**
     * Not saved with the fragment, so after recreation it is null and onClick does nothing.
     */
    private Listener listener;

    public static RateDialog newInstance() {
        return new RateDialog();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.dialog_rate_title);
    }

    @Override
    protected int[] getLabels() {
        return new int[]{R.string.dialog_rate, R.string.dialog_cancel};
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (this.listener == null) {
            return;
        }
        // Positive is the Rate label, first in getLabels; the other button cancels.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.listener.onRate();
        } else {
            this.listener.onCancel();
        }
    }
}
