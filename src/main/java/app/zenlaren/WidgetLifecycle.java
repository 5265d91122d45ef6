/*
 * Declares the cleanup and widget-type calls that a widget exposes.
 */
package app.zenlaren;

public interface WidgetLifecycle {
    void cleanup();

    String getKonyWidgetType();
}
