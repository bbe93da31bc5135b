/*
 * Base class for AR/AP import plugins. Before each record is imported it stores the import options
 * and, if enabled, runs the subclass's bizCheck on the record as JSON. Any message from the check
 * is written to the import log and the record is rejected. It also supplies shared checks that
 * subclasses call from bizCheck: whether a salesperson belongs to a group, resolved by number or
 * by name, and whether entry fields are filled in.
 */
package kd.fi.arapcommon.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDException;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收应付单据导入插件基类：平台每导入一张单据前调用 bizCheck 做业务校验，返回的提示或抛出的异常记入导入日志，该单据不导入
 */
public abstract class BillImportPlugin implements IImportPlugin {

    /** 本次导入的上下文（导入选项） */
    protected ImportContext ctx;
    /** 是否在导入前做业务校验 */
    private final boolean bizCheck;

    public BillImportPlugin(boolean bizCheck) {
        this.bizCheck = bizCheck;
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // The context is rebuilt for each record from its option map.
        ctx = new ImportContext(option);
        if (!bizCheck) {
            return true;
        }
        String message;
        try {
            // The record map is used directly when it is already a JSONObject, and otherwise
            // wrapped in one.
            message = bizCheck(data instanceof JSONObject ? (JSONObject) data : new JSONObject(data));
        } catch (KDException e) {
            // A KDException thrown during the check becomes a rejection message rather than
            // stopping the import.
            message = e.getMessage();
        }
        // Any non-null message rejects the record, even an empty one.
        if (message != null) {
            importlogs.add(new ImportLogger.ImportLog(message));
            return false;
        }
        return true;
    }

    /**
     * 业务校验
     *
     * @return 不为空表示校验失败的提示，为空表示可以导入
     */
    public abstract String bizCheck(JSONObject data);

    /**
     * 销售员须属于所填的销售组
     *
     * @return 不匹配时的提示，否则为 null
     */
    protected String checkOperatorAndgroup(JSONObject data, String operatorKey, String groupKey) {
        JSONObject operator = data.getJSONObject(operatorKey);
        JSONObject group = data.getJSONObject(groupKey);
        // If either side is not filled in there is nothing to compare, so the check passes.
        if (operator == null || group == null) {
            return null;
        }
        String operatorNumber = operator.getString("operatornumber") != null ? operator.getString("operatornumber") : operator.getString("number");
        if (operatorNumber == null) {
            // 按名称引入的业务员：取其编码
            String name = operator.getString("operatorname") != null ? operator.getString("operatorname") : operator.getString("name"); // 同 ArAbstractImport.checkExist
            operatorNumber = numberByName("bd_operator", "operatornumber", name);
        }
        String groupNumber = group.getString("number");
        if (groupNumber == null) {
            // 按名称引入的业务组：取其编码
            groupNumber = numberByName("bd_operatorgroup", "number", group.getString("name"));
        }
        // bd_operator 每行是业务员在一个业务组中的记录：业务组的 id 与编码为 operatorgrpid、opergrpnumber
        DynamicObject found = BusinessDataServiceHelper.loadSingle("bd_operator", "id",
                new QFilter[] {new QFilter("operatornumber", "=", operatorNumber), new QFilter("opergrpnumber", "=", groupNumber)});
        // If no bd_operator row carries both numbers, the operator is not in that group; for
        // example, S01 with G02 returns the message naming both.
        if (found == null) {
            return String.format(ResManager.loadKDString("业务员“%1$s”不属于业务组“%2$s”。", "BillImportPlugin_0", "fi-arapcommon"),
                    operatorNumber, groupNumber);
        }
        return null;
    }

    /** 按名称引入的基础资料的编码；按名称找不到时仍以名称作编码 */
    private static String numberByName(String entity, String numberKey, String name) {
        DynamicObject byName = BusinessDataServiceHelper.loadSingle(entity, numberKey, new QFilter("name", "=", name).toArray());
        // Falling back to the name lets the membership query still run, and lets its message show
        // the name.
        return byName == null ? name : byName.getString(numberKey);
    }

    /**
     * 分录必录项校验
     *
     * @param seq 行号（从 1 开始）
     */
    protected void checkEntryNull(Object value, String title, int seq) {
        // A Number never fails here, so a quantity of 0 passes.
        if (EmptyUtils.isEmpty(value) && !(value instanceof Number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，请补充“%2$s”。", "BillImportPlugin_1", "fi-arapcommon"), seq, title));
        }
    }
}
