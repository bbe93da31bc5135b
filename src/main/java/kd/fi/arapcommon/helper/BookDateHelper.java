package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;

/**
 * 记账日期（bookdate）：不早于业务日期，默认取业务日期
 */
public class BookDateHelper {

    /** 按业务日期设记账日期及其范围 */
    public static void setBookDateAndRange(IFormView view, boolean isAr) {
        Date bizDate = (Date) view.getModel().getValue("bizdate");
        Date bookDate = (Date) view.getModel().getValue("bookdate");
        if (bizDate != null && (bookDate == null || bookDate.before(bizDate))) {
            view.getModel().setValue("bookdate", bizDate);
        }
        setBookDateRange(view, isAr);
    }

    /** 记账日期最小为业务日期 */
    public static void setBookDateRange(IFormView view, boolean isAr) {
        Control control = view.getControl("bookdate");
        Date bizDate = (Date) view.getModel().getValue("bizdate");
        if (control instanceof DateEdit && bizDate != null) {
            ((DateEdit) control).setMinDate(bizDate);
        }
    }

    /** 引入时补记账日期并校验不早于业务日期 */
    public static void checkBookDate(IDataModel model, boolean isAr, Map<Object, Object> cacheDateMap, InitHelper init) {
        Date bizDate = (Date) model.getValue("bizdate");
        Date bookDate = (Date) model.getValue("bookdate");
        if (bookDate == null) {
            model.setValue("bookdate", bizDate);
        } else if (bizDate != null && bookDate.before(bizDate)) {
            throw new KDBizException(ResManager.loadKDString("记账日期不能早于业务日期。", "BookDateHelper_0", "fi-arapcommon"));
        }
    }
}
