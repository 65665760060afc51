package sheet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A spreadsheet program. This is the main class that invokes all the most
 * important stuff.
 */
public class Sheet extends MIDlet implements Quitable {
    /**
     * Created when the class loads, so the same canvas and its sheet survive a pause and a second
     * startApp.
     */
    private static final SheetShow canvas = new SheetShow(); // Main canvas
    private static Display display;                      // Display object

    protected void startApp() {
        display = Display.getDisplay(this);
        canvas.show(display, this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean destroy) {
        display.setCurrent(null);
        this.notifyDestroyed();
    }

    public void quit() {
        destroyApp(true);
    }    
}
