package sheet;

/**
 * Ends the application, as Menu's Exit asks.
 */
interface Quitable {
    /**
     * Quit the application.
     */
    void quit();
}
