package sheet;

/**
 * Represents a string or a number in input and output streams.
 */
class Operand {
    /**
     * EMPTY is a blank value, TEXT a quoted or explicit string, NUMBER a parsed int, and OTHER an
     * unquoted non-numeric word such as a name.
     */
    private static final byte EMPTY	= 0;
    private static final byte TEXT	= 1;
    private static final byte NUMBER	= 2;
    private static final byte OTHER	= 3;

    private byte type;
    private String text;
    private int number;

    /**
     * Constructor.
     */
    Operand() {
        text = "";
        type = EMPTY;
    }

    /**
     * Constructor.
     * 
     * @param newNumber The number to assign to this new operand.
     */
    Operand(int newNumber) {
        number	= newNumber;
        type	= NUMBER;
        text	= String.valueOf(number);
    }

    /**
     * Constructor.
     * 
     * @param newText A string whose format may be one of the following:
     * 			1) empty
     * 			2) "text"
     * 			3) 123
     * 			4) text
     */
    Operand(String newText) {
        int i = newText.length();

        if (i == 0) {
            text	= "";
            type	= EMPTY;
            return;
        }
        // Quotes are stripped only when the text both starts and ends with one, so "\"ab\""
        // becomes TEXT ab. A lone quote is not both.
        if (i > 1 && newText.charAt(0) == '"' && newText.charAt(i-1) == '"') {
            text	= newText.substring(1, i-1);
            type	= TEXT;
            return;
        }

        text  = newText;
        try {
            // Text that is not an int becomes OTHER, including numbers outside int range: "a5" and
            // "99999999999" both do.
            number = Integer.parseInt(text);
            type   = NUMBER;
        } catch (NumberFormatException ex) {
            type   = OTHER;
        }
    }

    /**
     * Constructor. A non-empty string becomes text unless isNumeric is set
     * and the string is a number.
     * 
     * @param newText The string value of this new operand.
     * @param isNumeric If true, newText is stored as a number when it
     * 			parses as one.
     */
    Operand(String newText, boolean isNumeric) {
        if (newText.length() == 0) {
            this.text = newText;
            type = EMPTY;
        } else {
            this.text = newText;
            // This form never yields OTHER; a failed parse gives TEXT.
            if (isNumeric)
                try {
                    number = Integer.parseInt(this.text);
                    this.type = NUMBER;
                } catch (NumberFormatException ex) {
                    this.type = TEXT;
                }
            else
                this.type = TEXT;
        }
    }

    /**
     * @return If the operand holds a number or not.
     */
    final boolean isNumber() {
        return type == NUMBER;
    }

    /**
     * @return The text this Operand represents as a number if possible.
     * 		Otherwise, an exception is thrown.
     * @exception NumberFormatException
     */
    final int getNumber() throws NumberFormatException {
        // EMPTY counts as 0, so blank operands take part in arithmetic, while TEXT and OTHER
        // throw.
        switch (type) {
            case EMPTY:
                return 0;
            case NUMBER:
                return number;
        }
        throw new NumberFormatException("NaN " + text);
    }

    /**
     * @return If there is any text to get, it is returned. If the operand
     * 		was set as a number, this number is returned as a string.
     * 		If the operand does not contain anything, that is returned.
     * @exception NumberFormatException If the operand is an unquoted name.
     */
    final String getText() throws NumberFormatException {
        // Only OTHER is refused, so an unquoted name cannot be used as text.
        if (type != OTHER)
            return text;
        throw new NumberFormatException("NaT " + text);
    }

    /**
     * @return The name held by this operand.
     * @exception NumberFormatException If the operand is not an unquoted name.
     */
    final String getData() throws NumberFormatException {
        if (type == OTHER)
            return text;
        throw new NumberFormatException("Name " + text);
    }

    /**
     * @return The text of this operand, whatever its type.
     */
    final String getRaw() {
        return text;
    }
}
