/*
 * Writes a link row into the bill tracker for a fixed pair of source and target entities, so the
 * lookups in BOTPHelper can later find the relation.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 建立单据关联：在 botp_billtracker 中记录源单与目标单
 */
public class BillRelationBuilder {

    private final String srcEntity;
    private final String tgtEntity;

    public BillRelationBuilder(String srcEntity, String tgtEntity) {
        this.srcEntity = srcEntity;
        this.tgtEntity = tgtEntity;
    }

    /**
     * Each call saves one row at once, holding bill ids only and no entry id; both bills must
     * already have primary keys.
     */
    public void saveRelation(DynamicObject srcBill, DynamicObject tgtBill) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BOTPHelper.TRACKER);
        link.set("sbillentity", srcEntity);
        link.set("sbillid", srcBill.getPkValue());
        link.set("tbillentity", tgtEntity);
        link.set("tbillid", tgtBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {link});
    }
}
