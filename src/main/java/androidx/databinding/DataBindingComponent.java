package androidx.databinding;

/**
 * Written by hand, as no data-binding compiler runs here: the app has no binding adapters, so the
 * component the runtime expects is empty. It is Java so that kotlinc sees it where the runtime's
 * classes refer to it.
 */
public interface DataBindingComponent {
}
