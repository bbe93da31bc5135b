/*
 * Fills default header values on a receivable bill model from an init helper and sets the
 * receiving org when the org's cached record has its fisbankroll flag set.
 */
package kd.fi.ar.formplugin.formservice.bus;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;

public class BusArBillFormHelper {

    /**
     * Currency, exchange rate and rate table are filled only when empty, but basecurrency is
     * always overwritten with the standard currency, so an existing currency keeps the rate it was
     * given and a new one defaults to rate 1.
     */
    public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init) {
        DynamicObject currency = init.getStandardCurrency();
        if (ObjectUtils.isEmpty(model.getValue("currency"))) {
            model.setValue("currency", currency.getPkValue());
        }
        model.setValue("basecurrency", currency.getPkValue());
        if (ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
            model.setValue("exchangerate", 1);
        }
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }
        // Date defaults are skipped when the page cache marks the form as opened through the web
        // API, so API callers keep their own dates.
        if (!"true".equals(pageCache.get("isWebApi"))) {
            // Falls back to the init start date when no current date is set.
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
            Date bizDate = (Date) model.getValue("bizdate");
            // bizdate only moves forward: if the current date is later than bizdate, both bizdate
            // and an empty duedate become the current date, while a later bizdate is left
            // untouched.
            if (currentDate.after(bizDate)) {
                model.setValue("bizdate", currentDate);
                if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }
    }

    public static void setDefaultValue(IDataModel model, DynamicObject org, long orgId) {
        // The passed org serves only for its entity type; the record is reloaded from cache by
        // orgId so the fisbankroll flag read below is the stored value.
        org = BusinessDataServiceHelper.loadSingleFromCache(orgId, org.getDynamicObjectType());
        if (org.getBoolean("fisbankroll")) {
            model.setValue("recorg", orgId);
        }
    }
}
