package util.api;

/**
 * Wird informiert, wenn das Chat-Modell gewechselt wird.
 */
public interface ModelChangeListener {

    void onModelChanged(String newModel);
}
