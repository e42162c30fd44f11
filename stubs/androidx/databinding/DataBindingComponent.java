// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which the
// package registry does not serve. Written from what this project's generated bindings call.
package androidx.databinding;

/** Marker for a binding component; this project binds no component-supplied adapters. */
public interface DataBindingComponent {
}
