// Stand-in for the platform's kd.bos.formula.excel.FormulaException: an expression that does not parse.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}
