package android.databinding;

/**
 * The component interface the data-binding compiler generates into every app that uses data binding (the library
 * aar does not ship it). This app declares no instance binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
