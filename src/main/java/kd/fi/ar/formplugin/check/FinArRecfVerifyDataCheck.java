/*
 * Runs a per-bill data check on revenue confirmation bills ("ar_revcfmbill") and fails a bill when
 * any entry's verified quantity or verified amount is rejected by AmountUtils.absLessThanEquals
 * against the entry's quantity or amount. listSelector loads the bill number and exactly the four
 * entry fields the check reads. The list overload maps each bill through the single-bill check and
 * keeps the input order.
 */
package kd.fi.ar.formplugin.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.util.AmountUtils;

/**
 * 收入确认单核销数据校验
 * 校验超额核销的单据
 */
public class FinArRecfVerifyDataCheck extends AbstractDataCheck{
	/**
	 * 检查单据类型
	 */
	@Override
	
	public String getEntityName() {
		return "ar_revcfmbill";
	}

	/**
	 * 查询字段
	 */
	@Override
	public List<String> listSelector() {
		List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("entry.id");
		selector.add("entry.e_quantity");	//数量
		selector.add("entry.e_verifiedqty");//累计核销数量
		selector.add("entry.e_amount");		//金额
		selector.add("entry.e_verifiedamt");//累计核销金额
		return selector;
	}
	
	/**
	 * 单据范围过滤条件	
	 */
	@Override
	public QFilter getExtendQFilter() {
		return getBaseFilter();
	}

	@Override
	public boolean isBatch() {
		// Returns false, which marks this check as non-batch. Each bill is judged on its own
		// fields and needs no cross-bill query.
		return false;
	}
	
	/**
	 * 单张单据校验：
	 * 1、单据分录累计核销数量绝对值不超过数量
	 * 2、单据分录累计核销金额绝对值不超过金额
	 */
	@Override
	public DataCheckResult dataCheck(DynamicObject bill) {
		DataCheckResult result = new DataCheckResult();
        result.setSuccess(true);
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");//分录
		// The loop stops at the first failing entry, so each bill gets at most one message,
		// formatted with its bill number. A bill whose entries all pass keeps the success set
		// above.
		for(DynamicObject entry : entrys) {
			boolean verifyQtyNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("e_verifiedqty"),
					entry.getBigDecimal("e_quantity"));
			boolean verifyAmtNormal = AmountUtils.absLessThanEquals(entry.getBigDecimal("e_verifiedamt"),
					entry.getBigDecimal("e_amount"));
			if(!verifyQtyNormal || !verifyAmtNormal) {
				 result.setSuccess(false);
				 String msg = ResManager.loadKDString("单据编号为：%s,的收入确认单超额核销,请检查。", "FinArRecfVerifyDataCheck_0",
	                        "fi-ar-formplugin");
				 result.setErrorMessage(String.format(msg, bill.getString("billno")));
	             break;
			}
		}
		return result;
	}
	
	/**
	 * 多张单据校验 
	 */
	@Override
	public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
		List<DataCheckResult> result = new ArrayList<>(16);//校验结果
		for(DynamicObject bill : billList) {
			// Results are added in input order, so the result at index i belongs to the bill at
			// index i.
			result.add(dataCheck(bill));
        } 
		return result;
	}
}
