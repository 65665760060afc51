package sheet;

/**
 * Performs the operations and function calls that CellCalc finds in a formula.
 */
interface Calculator {
    /**
     * @param o One of the Operation.OP_* codes.
     * @param op1 The first, or only, operand.
     * @param op2 The second operand, or null for a prefix or postfix operation.
     * @return The result of the operation.
     * @exception IllegalArgumentException If the operation cannot be performed.
     */
    Operand oper(short o, Operand op1, Operand op2) throws IllegalArgumentException;

    /**
     * @param fn The function's name.
     * @param p The function's arguments, in order.
     * @return The result of the call.
     * @exception IllegalArgumentException If the function is unknown or its arguments are wrong.
     */
    Operand call(String fn, Operand[] p) throws IllegalArgumentException;
}
