// A small stand-in for androidx.databinding's runtime, which the registry does not serve.
package androidx.databinding;

/**
 * Marker type for binding components. The hand-written bindings take one and ignore it.
 */
public interface DataBindingComponent {
}
