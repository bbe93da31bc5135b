/*
 * Writes one operation-log record (bos_operationlog) per call and saves it at once. The record
 * holds the entity, bill number, operation key, description, result flag and the current time.
 */
package kd.fi.arapcommon.service.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志：记录单据上执行的操作
 */
public class LogUtil {

    public static final String OPERATION_LOG = "bos_operationlog";

    public static void addOpLog(String entityNumber, Object billNo, String operateKey, String description, boolean success) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OPERATION_LOG);
        log.set("bizobj", entityNumber);
        // The bill number is stored as text, and a null number stays null.
        log.set("billno", billNo == null ? null : billNo.toString());
        log.set("opname", operateKey);
        log.set("opdescription", description);
        // The result is stored as "1" for success and "0" for failure.
        log.set("opresult", success ? "1" : "0");
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
