/*
 * Triggers the international tax recalculation operation on a document that has isintertax set.
 * This happens after a tax-related entry field changes or after an entry row is deleted. The
 * caller builds the helper from the property-change event or from the operation key, then calls
 * the matching method.
 */
package kd.fi.arapcommon.intertax;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * 国际税（全球税务引擎 GTE）：单据启用国际税（isintertax）时，分录的计税字段变化或删除分录后，
 * 由税务引擎重新计算税额（执行 intertaxcalc 操作）；未启用国际税的单据不做处理。
 */
public class InterTaxGTEHelper {
    private static final List<String> TAX_FIELDS = Arrays.asList("e_quantity", "e_unitprice", "e_taxunitprice",
        "e_amount", "e_recamount", "e_taxrate", "taxrateid", "e_discountrate", "e_discountmode");
    private static final String CALCULATE = "intertaxcalc";
    private final IFormView view;
    private final String key;

    public InterTaxGTEHelper(IFormView view, PropertyChangedArgs e) {
        this.view = view;
        this.key = e.getProperty().getName();
    }

    public InterTaxGTEHelper(IFormView view, String operateKey) {
        this.view = view;
        this.key = operateKey;
    }

    private boolean isInterTax() {
        // Only Boolean TRUE counts; null or any other value means the document is not using
        // international tax.
        return Boolean.TRUE.equals(view.getModel().getDataEntity().get("isintertax"));
    }

    public void propertyChanged_taxentry() {
        if (isInterTax() && TAX_FIELDS.contains(key)) {
            view.invokeOperation(CALCULATE);
        }
    }

    public void afterDoOperation() {
        if (isInterTax() && "deleteentry".equals(key)) {
            view.invokeOperation(CALCULATE);
        }
    }
}
