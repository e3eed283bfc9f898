package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's small dialogs: a title and two or three labelled buttons. Each button calls
 * onClick with its BUTTON_ constant, which the dialog hands on to its listener.
 */
public abstract class ChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {

    protected abstract CharSequence getTitle();

    /**
     * Labels of the positive, negative and, when there is a third, neutral button.
     */
    protected abstract int[] getLabels();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] labels = getLabels();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setPositiveButton(labels[0], this)
                .setNegativeButton(labels[1], this);
        if (labels.length > 2) {
            builder.setNeutralButton(labels[2], this);
        }
        return builder.create();
    }
}
