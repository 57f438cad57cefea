package app.web.techxee.talkmour;

/**
 * What SwipeController does when a row is swiped past its threshold and let go.
 */
public abstract class SwipeControllerActions {

    public void onRightClicked(int position) {
    }
}
