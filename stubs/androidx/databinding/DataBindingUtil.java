// A small stand-in for androidx.databinding's runtime, which the registry does not serve.
package androidx.databinding;

/**
 * Only the default-component lookup that the fragments call.
 */
public class DataBindingUtil {

    // No component is ever set in this app, so the default stays null.
    private static DataBindingComponent defaultComponent = null;

    public static DataBindingComponent getDefaultComponent() {
        return defaultComponent;
    }
}
