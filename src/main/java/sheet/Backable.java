package sheet;

/**
 * A screen that an editor goes back to when it is done.
 */
interface Backable {
    /**
     * Show this screen again.
     */
    void show();
}
