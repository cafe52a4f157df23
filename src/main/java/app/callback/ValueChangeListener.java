/*
 * Callback reporting a new integer value paired with an integer identifier.
 */
package app.callback;

public interface ValueChangeListener {
    void onValueChanged(int id, int value);
}
