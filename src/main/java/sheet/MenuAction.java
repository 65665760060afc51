/*
 * Passes the selected index of a menu list, tagged with the menu number fixed at construction, to
 * the shared SheetShow, which set must register before any command arrives.
 */
package sheet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class MenuAction implements CommandListener {
    static SheetShow sheet;
    short menu;

    public MenuAction(int newAct) {
        menu = (short)newAct;
    }

    public static void set(SheetShow newSheet) {
        sheet = newSheet;
    }

    public void commandAction(Command c, Displayable lb) {
        // Assumes this listener is attached only to List screens.
        short item = (short)((List)lb).getSelectedIndex();
        sheet.menuAction(menu, item);
    }
}
