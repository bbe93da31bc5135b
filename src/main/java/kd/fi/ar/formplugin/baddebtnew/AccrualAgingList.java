/*
 * Gives the aging list's use-organization filter a localized caption. Its beforeDoOperation
 * override has an empty body.
 */
package kd.fi.ar.formplugin.baddebtnew;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class AccrualAgingList extends AbstractListPlugin {

	/**
	 * Checks every common filter column. Each one whose field name starts with "useorg", such as
	 * the organization field and any of its subfields, gets the caption "使用组织".
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
		while (commonIterator.hasNext()) {
			CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
			String fieldName = filterColumn.getFieldName();
			String useOrg = ResManager.loadKDString("使用组织", "AccrualagingList_3", "fi-ar-formplugin",new Object[0]);
             if(fieldName.startsWith("useorg")){
                 filterColumn.getCaption().setLocaleValue(useOrg);
             }
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){

	}
}
