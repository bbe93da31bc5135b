/*
 * An APIAction on the invoice snapshot path that carries the tax number and serial number given at
 * construction as its parameters.
 */
package kd.fi.ar.business.piaozone;

import kd.fi.arapcommon.business.piaozone.kingdee.APIAction;

/**
 * 发票快照查询：按销方税号与开票流水号取已开发票的版式文件地址（pdfUrl）
 */
public class SnapshotAction extends APIAction {

    public SnapshotAction(String taxNo, String serialNo) {
        super("/api/invoice/snapshot");
        getParams().put("taxNo", taxNo);
        getParams().put("serialNo", serialNo);
    }
}
