package base;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's fragments: guarded runs of UI work.
 */
public class BaseFragment extends Fragment {

    /**
     * Runs the work at once on the calling thread. A detached fragment skips it, and an exception
     * is logged instead of taking the screen down.
     */
    public void runSafely(Runnable runnable) {
        if (getActivity() == null) {
            return;
        }
        try {
            runnable.run();
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
    }

    /**
     * Posts the work to the UI thread through the hosting activity, guarded like runSafely.
     */
    public void runOnUiThread(final Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runSafely(runnable);
                }
            });
        }
    }
}
