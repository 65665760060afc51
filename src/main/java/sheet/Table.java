/*
 * Holds a spreadsheet grid for a phone screen: it moves a cursor with scrolling, paints the
 * visible part of the grid, and evaluates each cell's value or formula. Formulas are handed to a
 * CellCalc that is given this table as its Calculator, and the oper and call methods here swap any
 * operand naming a cell for that cell's result. paint sets tblRight and tblBottom, and moveCursor
 * reads them to decide when to scroll, so they are only as current as the last paint.
 */
package sheet;

import com.siemens.mp.game.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Table implements Calculator {
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 3;
	public static final int RIGHT = 4;
	private Cell[][] cells;
	/**
	 * calc[x][y] becomes true once the latest calculate pass has given that cell a result; paint
	 * crosses out cells that are still false.
	 */
	private boolean[][] calc;
	private short szX, szY;
	private short cursorX, cursorY;
	private Cell curCell;
	/**
	 * tblLeft and tblTop are the first visible column and row; tblRight and tblBottom are the last
	 * ones, set by paint.
	 */
	private short tblLeft, tblTop;
	private short tblRight, tblBottom;

	public Table(short szX, short szY, short width, short height) {
		cells = new Cell[szX][szY];
		this.szX = szX;
		this.szY = szY;
		for (int x = this.szX - 1; x >= 0; x--)
			for (int y = this.szY - 1; y >= 0; y--)
				cells[x][y] = new Cell(this, width, height);
		curCell = cells[0][0];
		calculate();
	}

	/**
	 * At an edge the cursor stays put and a tone plays. The view scrolls by one once the cursor
	 * reaches the last visible row or column, e.g. with tblBottom 4, moving from row 3 to row 4
	 * raises tblTop to 1.
	 */
	public void moveCursor(int direction) {
		switch (direction) {
		case UP:
			if (cursorY > 0) {
				cursorY--;
				if (cursorY < tblTop) tblTop--;
			} else Sound.playTone(1500, 500);
			break;
		case DOWN:
			if (cursorY < szY - 1) {
				cursorY++;
				if (cursorY >= tblBottom) tblTop++;
			} else Sound.playTone(1500, 500);
			break;
		case LEFT:
			if (cursorX > 0) {
				cursorX--;
				if (cursorX < tblLeft) tblLeft--;
			} else Sound.playTone(1500, 500);
			break;
		case RIGHT:
			if (cursorX < szX - 1) {
				cursorX++;
				if (cursorX >= tblRight) tblLeft++;
			} else Sound.playTone(1500, 500);
		}
		curCell = cells[cursorX][cursorY];
	}

	public String getCellName() {
		// For example, cursorX 2 and cursorY 0 give "C1".
		return (char) ('A' + cursorX) + String.valueOf(cursorY + 1);
	}

	public Cell getCell(String name) {
		// The letter gives the column and the rest the 1-based row, e.g. "B3" maps to cells[1][2];
		// an index outside the table gives null.
		int x = name.charAt(0) - 'A', y = Integer.parseInt(name.substring(1)) - 1;
		try {
			return cells[x][y];
		} catch (Exception e) {
			return null;
		}
	}

	public Cell getCell() {
		return curCell;
	}

	public void paint(Graphics g, int width, int height) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// fh and fw are the height of the header row and the width of the header column: one glyph
		// plus 2 pixels.
		int fh = font.getHeight() + 2, fw = font.stringWidth("W") + 2, x, y, h, w;
		g.setColor(0);
		g.setFont(font);
		Cell.setMax(width - 1, height - 1);
		// columns
		int x0;
		// The last column is clipped to the screen, and x ends one past the last column drawn.
		for (x0 = fw, x = tblLeft; x0 < width && x < szX; x++) {
			w = cells[x][tblTop].getWidth();
			if ((x0 + w) > width) w = width - x0;
			g.drawString(String.valueOf((char) ('A' + x)), x0 + w / 2, fh, Graphics.BOTTOM
					| Graphics.HCENTER);
			x0 += w;
		}
		tblRight = (short) (x - 1);
		// rows & horizontal lines
		int y0;
		for (y0 = fh, y = tblTop; y0 < height && y < szY; y++) {
			h = cells[tblLeft][y].getHeight();
			g.drawLine(0, y0, x0, y0);
			// A row that does not fully fit gets no label and ends the loop, but tblBottom still
			// counts it.
			if ((y0 + h) < height) {
				g.drawString(String.valueOf(y + 1), fw / 2, y0 + (h + fh) / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				y0 += h;
			} else y0 = height;
		}
		tblBottom = (short) (y - 1);
		if (y0 < height) g.drawLine(0, y0, x0, y0);
		// vertical lines
		int x1;
		for (x1 = fw, x = tblLeft; x <= tblRight; x++) {
			w = cells[x][tblTop].getWidth();
			g.drawLine(x1, 0, x1, y0);
			x1 += w;
		}
		if (x1 < width) g.drawLine(x1, 0, x1, y0);
		// cells
		for (y0 = fh, y = tblTop; y <= tblBottom; y++) {
			h = cells[tblLeft][y].getHeight();
			for (x0 = fw, x = tblLeft; x <= tblRight; x++) {
				Cell cell = cells[x][y];
				w = cell.getWidth();
				cell.paint(g, x0, y0);
				if (cell == curCell) g.drawRect(x0 + 1, y0 + 1, w - 2, cell
						.getHeight() - 2);
				g.setColor(0);
				// A cell that never got a result is drawn with a cross.
				if (!calc[x][y]) {
					int right = x0 + w - 1, bottom = y0 + cell.getHeight() - 1;
					g.drawLine(x0 + 1, y0 + 1, right, bottom);
					g.drawLine(x0 + 1, bottom, right, y0 + 1);
				}
				x0 += w;
			}
			y0 += h;
		}
		System.gc();
	}

	/**
	 * Function uses simplest algorithm in order to enable calculating of
	 * tables, where a cell may be linked with cell below or right of it.
	 * Note, that this algorithm is very inefficient and slow.
	 */
	public void calculate() {
		calc = new boolean[szX][szY];
		CellCalc cellCalc = new CellCalc(this);
		// repeat passes as long as the previous pass reduced the count
		for (int i = 0, j = szX * szY, y, x; i != j;) {
			i = j;
			for (x = 0; x < szX; x++)
				for (y = 0; y < szY; y++) if (!calc[x][y]) {
					Cell cell = cells[x][y];
					String value = cell.getValue();
					if (!value.startsWith("=")) {
						cell.setResult();
						calc[x][y] = true; 
						j--;
					} else {
						try {
							cell.setResult(cellCalc.calculate(value
									.substring(1)));
							calc[x][y] = true;
							j--;
						} catch (RuntimeException re) {
							// The error text becomes the shown result, and the cell is retried on
							// the next pass.
							cell.setResult(re.getMessage());
						}
					}
				}
		}
	}

	/**
	 * Reads the operand's data as a cell name. If that throws, for example on a parse failure or a
	 * null cell from getCell, the operand itself is returned.
	 */
	private Operand checkOperand(Operand op) {
		try {
			return getCell(op.getData()).getResult();
		} catch (RuntimeException e) {
			return op;
		}
	}

	public Operand oper(short o, Operand op1, Operand op2)
			throws IllegalArgumentException {
		op1 = checkOperand(op1);
		op2 = checkOperand(op2);
		switch (o) {
		case Operation.OP_UNMINUS: // negate
			if (op1 != null) return new Operand(-op1.getNumber());
			break;
		// If either side is not a number, the texts are joined instead.
		case Operation.OP_PLUS: // add or concatenate
			if ((op1 != null) && (op2 != null)) if (op1.isNumber()
					&& op2.isNumber()) return new Operand(op1.getNumber()
					+ op2.getNumber());
			else return new Operand(op1.getText() + op2.getText(), false);
			break;
		case Operation.OP_MINUS: // subtract
			if ((op1 != null) && (op2 != null)) return new Operand(op1
					.getNumber()
					- op2.getNumber());
			break;
		case Operation.OP_MULT: // multiply
			if ((op1 != null) && (op2 != null)) return new Operand(op1
					.getNumber()
					* op2.getNumber());
			break;
		case Operation.OP_DIV: // divide
			if ((op1 != null) && (op2 != null)) return new Operand(op1
					.getNumber()
					/ op2.getNumber());
			break;
		case Operation.OP_TOSTR: // as text
			if (op1 != null) return new Operand(op1.getRaw(), false);
		}
		// Cases that did not return fall back to op1, or to an empty Operand when op1 is null.
		return (op1 == null) ? new Operand() : op1;
	}

	public Operand call(String fn, Operand[] p)
			throws IllegalArgumentException {
		// Only abs with one parameter and sum with at least one are known. sum adds into an int
		// and skips null operands, and anything else throws with the function name.
		if (fn.equals("abs") && (p.length == 1)) {
			Operand op = checkOperand(p[0]);
			if (op != null) return new Operand(Math.abs(op.getNumber()));
		} else if (fn.equals("sum") && (p.length > 0)) {
			int s = 0;
			for (int i = 0; i < p.length; i++) {
				Operand op = checkOperand(p[i]);
				if (op != null) s += op.getNumber();
			}
			return new Operand(s);
		}
		throw new IllegalArgumentException(fn);
	}
}
