package sheet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The default interface window that this software uses.
 */
final class SheetShow extends Canvas implements CommandListener, Backable {
    // Main menu command objects, in priority order
    private static final Command[] COMMANDS = {
        new Command("Cell Data",   Command.SCREEN, 1),
        new Command("Cell Format", Command.SCREEN, 2),
        new Command("Cancel",      Command.CANCEL, 3),
        new Command("Menu",        Command.SCREEN, 4)
    };
    // Child menus, in priority order
    private static final List[] MENUS = {
        new List("Cell Data", Choice.IMPLICIT,
                new String[] {
                "Edit Cell", "Clear Cell", "-Copy", "-Extend", "Back to sheet"
            }, null),
        new List("Cell Format", Choice.IMPLICIT,
                new String[] {
                "-Row Height", "-Column Width",
                "Cell Colour", "Cell Alignment", "Back to sheet"
            }, null),
        null,   // "Cancel" has no menu
        new List("Menu", Choice.IMPLICIT,
                new String[] {
                "New sheet", "Exit", "Back to sheet"
            }, null)
    };
    /**
     * The index is the menu number menuAction receives. Indexes 0 to 3 match COMMANDS and MENUS, 4
     * is the colour list and 5 the alignment list.
     */
    private static final MenuAction[] MENUACTS = {
        new MenuAction(0), new MenuAction(1), new MenuAction(2),
        new MenuAction(3), new MenuAction(4), new MenuAction(5)
    };
    private static int appWidth, appHeight;
    private static Display display;
    private static Quitable winQuit;
    private Table data;

    /**
     * Constructor.
     */
    public SheetShow() {
        for (int i = 0; i < COMMANDS.length; i++) {
            this.addCommand(COMMANDS[i]);
        }
        // The size must be read before newSheet, which sizes cells from it: a 240 by 320 canvas
        // gives cells 80 by 64.
        appWidth  = this.getWidth();
        appHeight = this.getHeight();
        // Menu actions reach this canvas only through this static link.
        MenuAction.set(this);
        newSheet(); // Create a new spreadsheet table
    }

    /**
     * Show this user interface.
     * 
     * @param d Display to use.
     * @param q Object used to quit the application.
     */
    public void show(Display d, Quitable q) {
        winQuit = q;
        display = d;
        show();
    }

    /**
     * Show this interface.
     */
    public void show() {
        display.setCurrent(this);
        this.setCommandListener(this);
    }

    /**
     * Paint mode.
     * 
     * @param gc Graphics context,
     */
    protected void paint(Graphics gc) {
        gc.setColor(0xffffff);
        gc.fillRect(0, 0, appWidth, appHeight);
        data.paint(gc, appWidth, appHeight);
    }

    /**
     * Create a new spreadsheet table.
     */
    private void newSheet() {
        data = new Table((short)10, (short)9, (short)(appWidth/3), (short)(appHeight/5));
    }

    /**
     * Listen to a keypress.
     * 
     * @param keyCode The virtual key code normally produced by the Canvas.
     */
    public void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                data.moveCursor(Table.UP);
                break;
            case Canvas.RIGHT:
                data.moveCursor(Table.RIGHT);
                break;
            case Canvas.LEFT:
                data.moveCursor(Table.LEFT);
                break;
            case Canvas.DOWN:
                data.moveCursor(Table.DOWN);
                break;
            default:
                // Any other key opens the editor on the current cell, prefilled with that key's
                // character; '*' is entered as '='.
                if (keyCode == '*')
                    keyCode = '=';
                data.getCell().edit(data.getCellName(),
                        String.valueOf((char)keyCode), this, display);
                // The cursor moves down at once. The open editor still belongs to the cell it was
                // opened on, so its value lands there.
                data.moveCursor(Table.DOWN);
                break;
        }
        this.repaint();
    }

    /**
     * Execute a command. This informs the code what to do when a certain
     * command is selected by a user.
     * 
     * @param c The command.
     * @param lb The object on which the command is entered when it is selected.
     */
    public void commandAction(Command c, Displayable lb) {
        // Command priorities 1 to 4 map to indexes 0 to 3 of MENUS and MENUACTS, so COMMANDS must
        // keep consecutive priorities in array order. Index 2 is Cancel, which has no menu.
        int priority = c.getPriority()-1;

        switch (priority) {
            case 2: // Cancel
                this.repaint();
                break;
            default:
                MENUS[priority].setCommandListener(MENUACTS[priority]);
                display.setCurrent(MENUS[priority]);
                break;
        }
    }

    /**
     * Action to perform on a menu item.
     * 
     * @param menu Menu index.
     * @param item Menu item.
     */
    public void menuAction(short menu, short item) {
        boolean show = true;

        // Items that open another screen clear show. Every other item, including Back to sheet and
        // unmatched ones, returns to the canvas.
        switch (menu) {
                // Cell Data
            case 0:
                switch (item) {
                        // Edit Cell
                    case 0:
                        data.getCell().edit(data.getCellName(), null, this, display);
                        show = false;
                        break;
                        // Clear Cell
                    case 1:
                        // Clearing goes through setValue, so the table recalculates.
                        data.getCell().setValue("");
                        break;
                }
                break;
                // Cell Format
            case 1:
                switch (item) {
                        // Cell Color
                    case 2: {
                        List nextMenu = new List("Cell Colour", Choice.IMPLICIT, Cell.colors, null);
                        nextMenu.setCommandListener(MENUACTS[4]);
                        display.setCurrent(nextMenu);
                        show = false;
                        break;
                    }
                        // Cell Alignment
                    case 3: {
                        List nextMenu = new List("Cell Alignment", Choice.IMPLICIT, Cell.aligns, null);
                        nextMenu.setCommandListener(MENUACTS[5]);
                        display.setCurrent(nextMenu);
                        show = false;
                        break;
                    }
                }
                break;
                // Menu
            case 3:
                switch (item) {
                        // New sheet
                    case 0:
                        // The old table is dropped, and System.gc only requests a collection.
                        newSheet();
                        System.gc();
                        break;
                        // Exit
                    case 1:
                        winQuit.quit();
                        break;
                }
                break;
                // Background color
            case 4:
                // The list index is stored as is, so Cell.colors and Cell.aligns must stay in BG_*
                // and AL_* order.
                data.getCell().setColor(item);
                break;
                // Alignment
            case 5:
                data.getCell().setAlign(item);
                break;
        }
        if (show) {
            this.show();
        }
    }
}
