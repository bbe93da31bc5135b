/*
 * Shows the summed bad-debt reserve list and links each row to a detail report. It hides
 * "tblgenvoucher", replaces the list columns with a fixed set, and installs
 * AccrualReserveDataProvider as the data source. A click on the balanceamt hyperlink loads the
 * clicked record by its row pk, which that provider supplies in the id column. It then opens
 * "ar_baddebtreserve_rpt" in a new main tab, filtered on that record's org, policy type, period
 * and currency.
 */
package kd.fi.ar.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccrualReserveRptList extends AbstractListPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE,new String[]{"tblgenvoucher"});
	}

	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		Map<String,IListColumn> columnMap = new HashMap<String,IListColumn>();
		// Keeps the first incoming column as the sequence column before the list is cleared, so at
		// least one column must arrive.
		columnMap.put("seq", columns.get(0));
		columns.clear();
		// Given no width, the id column gets visibility 0 from createListColumn; it carries the pk
		// the hyperlink handler reads.
		columns.add(createListColumn("id", "Id", 1,null));
		columns.add(columnMap.get("seq"));
		columns.add(createListColumn("org.name", ResManager.loadKDString("核算主体", "AccrualReserveRptList_5", "fi-ar-formplugin", new Object[0]), 1,"25%"));
		columns.add(createListColumn("policytype.name", ResManager.loadKDString("政策类型", "AccrualReserveRptList_1", "fi-ar-formplugin", new Object[0]), 2,"15%"));
		columns.add(createListColumn("period.name", ResManager.loadKDString("计提期间", "AccrualReserveRptList_2", "fi-ar-formplugin", new Object[0]), 3,"10%"));
		columns.add(createListColumn("currency.name", ResManager.loadKDString("结算币", "AccrualReserveRptList_3", "fi-ar-formplugin", new Object[0]), 4,"5%"));
		columns.add(createListColumn("balanceamt", ResManager.loadKDString("坏账准备", "AccrualReserveRptList_4", "fi-ar-formplugin", new Object[0]), 5,"10%"));
	}

	/**
	 * Only balanceamt becomes a hyperlink. A non-empty width sets that width with visibility 11,
	 * and no width sets visibility 0.
	 */
	private ListColumn createListColumn(String key, String caption,int colIndex,String width) {
		ListColumn col = new ListColumn();
		col.setKey(key);
		col.setCaption(new LocaleString(caption));
		col.setListFieldKey(key);
		col.setFieldName(key);
		if("balanceamt".equals(key)) {
			col.setHyperlink(true);
		}
		col.setSeq(colIndex);
		if(!ObjectUtils.isEmpty(width)) {
			col.setWidth(new LocaleString(width));
			col.setVisible(11);
		}else {
			col.setVisible(0);
		}
		return col;
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new AccrualReserveDataProvider());
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancels the default hyperlink handling so only the report below opens.
		args.setCancel(true);
		BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
		Object pk = billList.getFocusRowPkId();
		// Loads just the four reference fields needed for the report filters; a null result opens
		// nothing.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "ar_baddebtreserve", "org, policytype, period, currency");
		if(obj != null) {
			showTotalPage(obj);
		}
		
	}
	
	private void showTotalPage(DynamicObject obj) {
		// Each of the four references must be set on the loaded record for getPkValue to be
		// reached.
		Object orgPk = obj.getDynamicObject("org").getPkValue();
		Object policytypePk = obj.getDynamicObject("policytype").getPkValue();
		Object periodPk = obj.getDynamicObject("period").getPkValue();
		Object currencyPk = obj.getDynamicObject("currency").getPkValue();
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("ar_baddebtreserve_rpt");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The report gets the same four ids twice, as q_ custom params and as equality filter
		// items on their ".id" fields.
		parameter.setCustomParam("isOpenByHyperLink", true);
		parameter.setCustomParam("q_org", orgPk);
		parameter.setCustomParam("q_policytype", policytypePk);
		parameter.setCustomParam("q_period", periodPk);
		parameter.setCustomParam("q_currency", currencyPk);
		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		filterInfo.addFilterItem("q_org.id", orgPk,"=");
		filterInfo.addFilterItem("q_policytype.id", policytypePk, "=");
		filterInfo.addFilterItem("q_period.id", periodPk, "=");
		filterInfo.addFilterItem("q_currency.id", currencyPk, "=");
		parameter.setQueryParam(queryParam );
		parameter.setHasRight(true);
		this.getView().showForm(parameter);
	}

}
