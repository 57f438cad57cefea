/*
 * Callback with one method that passes a boolean state to its implementer.
 */
package app.web.techxee.talkmour;

public interface OnStateChangeListener {

    void onStateChange(boolean state);

}
