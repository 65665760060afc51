package sheet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A class representing a spreadsheet cell.
 */
final class Cell implements CommandListener {
    static final String[] colors = {"White", "Light Gray", "Black"};
    static final int BG_WHITE = 0;
    static final int BG_LGRAY = 1;
    static final int BG_BLACK = 2;
    static final String[] aligns = {"Default", "Right", "Center", "Left"};
    static final int AL_DEFAULT = 0;
    static final int AL_RIGHT = 1;
    static final int AL_CENTER = 2;
    static final int AL_LEFT = 3;
    private static int maxX, maxY;
    /**
     * Static, so every cell shares one table: each constructor call replaces it with the table it
     * was given.
     */
    private static Table parent;
    private static Backable winBack;
    private short colorIdx   = BG_WHITE; // Background/text color type
    private short alignIdx   = AL_DEFAULT; // Alignment
    private short cellWidth;             // Width of this cell
    private short cellHeight;            // Height of this cell
    private String formula;              // This cell's formula or text
    private Operand result;              // This cell's calculated value
    private String errMsg;
    /**
     * Only one editor exists at a time, and commandAction reads this field, so it must be set
     * before the OK command arrives.
     */
    private static TextBox editor;
    private static Command okCommand  = new Command("ok", Command.SCREEN, 0);

    /**
     * Constructor
     * 
     * @param parent Parent table.
     * @param cellWidth Initial cell width.
     * @param cellHeight Initial cell height.
     */
    public Cell(Table parent, short cellWidth, short cellHeight) {
        Cell.parent = parent;
        // Starts empty rather than null, so getValue and edit have a string before any setValue.
        this.formula = new String();
        resize(cellWidth, cellHeight);
    }

    /**
     * Set the maximum drawing dimensions.
     */
    public static void setMax(int maxX, int maxY) {
        Cell.maxX = maxX;
        Cell.maxY = maxY;
    }

    /**
     * Set the width and height of the cell
     * 
     * @param cellWidth Width of the cell.
     * @param cellHeight Height of the cell.
     */
    public void resize(short cellWidth, short cellHeight) {
        this.cellWidth  = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * @return This cell's width.
     */
    public int getWidth() {
        return cellWidth;
    }

    /**
     * @return This cell's height.
     */
    public int getHeight() {
        return cellHeight;
    }

    /**
     * @param colorIdx New cell background colour type to set.
     */
    public void setColor(short colorIdx) {
        this.colorIdx  = colorIdx;
    }

    /**
     * @param alignIdx New cell alignment to set.
     */
    public void setAlign(short alignIdx) {
        this.alignIdx = alignIdx;
    }

    private void render() {
    }

    /**
     * Draw this cell in the table.
     * 
     * @param gc Graphics context to render to.
     * @param x Left pixel coordinate to render to.
     * @param y Top pixel coordinate to render to.
     */
    public void paint(Graphics gc, int x, int y) {
        // Text is drawn bottom-anchored at (cellHeight + font height) / 2, which centres it
        // vertically. For example, height 20 and font 12 give 16, leaving 4 pixels above and
        // below. One pixel is kept free at each side.
        Font f  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int wi = cellWidth - 2;
        int he = (cellHeight + f.getHeight()) / 2;

        // A cell reaching past the drawing limit is cut at maxX.
        if (x+wi > maxX)
            wi  = maxX - x;

        // Show the error message if there is one, otherwise the result's raw text.
        String text = (errMsg != null) ? errMsg : ((result == null) ? "" : result.getRaw());
        // Each character's width is taken from cw, and counting stops at the first one that would
        // overflow. With wi 10 and 4-pixel characters, len ends at 2.
        int len = 0, i = text.length(), cw = wi;

        // Count how many leading characters of the text fit into the cell width.
        while (cw >= 0 && len < i)
            if ((cw -= f.charWidth(text.charAt(len))) >= 0)
                len++;
        text  = text.substring(0, len);

        int dx = 1;

        // By default numbers are right aligned and everything else left aligned.
        short align = alignIdx;

        if (align == AL_DEFAULT) {
            align = (result != null && result.isNumber()) ?
                    (short) AL_RIGHT : (short) AL_LEFT;
        }
        switch (align) {
            // Right and centre offsets come from the clipped width, so the text stays inside the
            // visible part.
            case AL_RIGHT:  dx = wi - f.stringWidth(text); break;
            case AL_CENTER: dx = (wi - f.stringWidth(text)) / 2; break;
            case AL_LEFT:   dx = 1; break;
        }

        switch (colorIdx) {
            case BG_LGRAY:
                gc.drawString(text, x+dx, y+he, 
                        Graphics.BOTTOM | Graphics.LEFT);
                // Light gray is a dot pattern in the current colour. A pixel on even coordinates
                // is set only where xx + yy is a multiple of 4, so (2,2) and (4,4) are set but
                // (2,4) is not.
                for (int xx = 2; xx < wi + 2; xx += 2) {
                    for (int yy = 2; yy < cellHeight; yy += 2) {
                        if (((xx + yy) & 3) == 0)
                            gc.drawLine(xx+x, yy+y, xx+x, yy+y);
                    }
                }
                break;
            case BG_BLACK:
                // The fill uses the context's current colour. The text then falls through in
                // white, and the context is still white when this returns.
                gc.fillRect(x, y, wi+2, cellHeight);
                gc.setColor(0xffffff);
                // Intentionally lacking a break;
            default:
                gc.drawString(text, x+dx, y+he, 
                        Graphics.BOTTOM | Graphics.LEFT);
                break;
        }
    }

    /**
     * @return This cell's actual formula as a string.
     */
    public String getValue() {
        return formula;
    }

    /*
     * Set this cell's value to the new formula, and recalculate this cell.
     * 
     * @param formula New formula string to set.
     */
    public void setValue(String formula) {
        this.formula = formula;
        errMsg = null;
        // The error message is cleared first, and recalculation is left to the table shared by all
        // cells.
        parent.calculate();
    }

    /**
     * Set this cell's result to the formula,
     */
    public void setResult() {
        this.result = new Operand(formula, true);
        errMsg = null;
    }

    /**
     * Set the error message for this cell, and set the result to none.
     * 
     * @param errMsg Current error message.
     */
    public void setResult(String errMsg) {
         result = new Operand();
        this.errMsg = errMsg;
    }

    /**
     * Set the resultant value for this cell, and delete the error message.
     * See Operand.java to understand how it is used in this software.
     * 
     * @param result Current value.
     */
    public void setResult(Operand result) {
        this.result = result;
        errMsg = null;
    }

    /**
     * @return This cell's current value.
     */
    public Operand getResult() {
         // A cell never calculated yields an empty operand. A cell with an error yields null,
         // which callers must treat as the error case.
         if (result == null) {
             result = new Operand();
        }
        return errMsg == null ? result : null;
    }

    /**
     * Open an editor with a specified title.
     * 
     * @param title Title to use for the editor.
     * @param srcstr Source string (or partial source string) to edit. 
     * @param back Go back to this interface when the editor's OK is pressed.
     * @param disp Display to use for the editor.
     */
    public void edit(String title, String srcstr, Backable back, Display disp) {
        int constraints = TextField.ANY;

        winBack = back;
        // Without a start string the current formula is edited; a leading
        // digit opens a numeric editor.
        if (srcstr == null) {
            srcstr = formula;
        } else if (srcstr.length() > 0 && Character.isDigit(srcstr.charAt(0))) {
            constraints = TextField.NUMERIC;
        }
        // The box holds at most 50 characters; MIDP rejects an initial text that is longer or does
        // not match the constraints.
        editor = new TextBox(title, srcstr, 50, constraints);
        editor.setCommandListener(this);
        editor.addCommand(okCommand);
        disp.setCurrent(editor);
    }

    /**
     * Handle commands from this cell's editor.
     * 
     * @param c The command that has been entered (usually the only one).
     * @param tb The editor itself.
     */
    public void commandAction(Command c, Displayable tb) {
        // Any command commits the text. The value is set, and the table recalculated, before the
        // previous screen returns.
        setValue(editor.getString());
        editor = null;
        winBack.show();
    }
}
