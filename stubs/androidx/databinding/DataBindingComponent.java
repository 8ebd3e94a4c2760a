package androidx.databinding;

/**
 * Stand-in for the DataBindingComponent that the data-binding compiler generates for each app. The app's
 * layouts use no binding adapters, so the component has no members.
 */
public interface DataBindingComponent {
}
