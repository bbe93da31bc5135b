/*
 * Holds the settings of a manual verification, made up of an organisation id, a supplier id, a
 * relation string and an all-or-part flag, plus a list of record keys that the caller reads back
 * afterwards.
 */
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 手工核销参数：组织、往来户、核销关系、是否完全核销；核销后带回生成的核销记录
 */
public class ManualVerifyParam {

    private long orgId;
    private long supplierId;
    private String verifyRelation;
    private boolean allVerify;
    /**
     * Created once and never replaced, since there is no setter; callers add result keys to the
     * list that getRecordPks returns.
     */
    private final List<Object> recordPks = new ArrayList<>();

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    public List<Object> getRecordPks() {
        return recordPks;
    }
}
