package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of this installation kept across starts: the launch count, whether the user has rated
 * the app, and which of the two palette layouts the colouring screen shows.
 */
public class AppLaunchStats {

    private static final String PREFS_NAME = "app_launch_stats";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_RATED = "rated";
    private static final String KEY_ALTERNATE_LAYOUT = "alternate_layout";

    private SharedPreferences preferences;

    public AppLaunchStats(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getLaunchCount() {
        return this.preferences.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        this.preferences.edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    public boolean isRated() {
        return this.preferences.getBoolean(KEY_RATED, false);
    }

    public void setRated(boolean rated) {
        this.preferences.edit().putBoolean(KEY_RATED, rated).apply();
    }

    public boolean isAlternateLayout() {
        return this.preferences.getBoolean(KEY_ALTERNATE_LAYOUT, false);
    }

    public void setAlternateLayout(boolean alternate) {
        this.preferences.edit().putBoolean(KEY_ALTERNATE_LAYOUT, alternate).apply();
    }
}
