package sdk.adenda.widget;

/**
 * Callback interface that can be used by the Adenda UI elements such
 * as dialogs and fragments.
 */
public interface TagCallback {
    /**
     * Called when the UI element dismisses itself, with its tag.
     */
    void onDismissed(String tag);

    /**
     * Receives the UI element's tag, as onDismissed does.
     */
    void onAction(String tag);
}
