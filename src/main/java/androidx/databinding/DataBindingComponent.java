package androidx.databinding;

/**
 * The app's binding component type, which the data-binding runtime takes by this name. The app has
 * no binding adapters, so it declares none.
 */
public interface DataBindingComponent {
}
