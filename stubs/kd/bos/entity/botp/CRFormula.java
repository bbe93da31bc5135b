// Stand-in for the platform's kd.bos.entity.botp.CRFormula: a conversion-rule expression and its description.
package kd.bos.entity.botp;

public class CRFormula {
    private String exprTran;
    private String exprDesc = "";

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
