/*
 * Drives the filter panel of the bad-debt reserve ledger list. On the first container init it
 * picks a default org and fills the period combo with BaddebtHelper.getPeriods for that org; the
 * page cache key "isPageOpen" tells later inits apart from the first. A search click rebuilds
 * qFilters from the custom filter values for org, period and policy type. It re-runs
 * filterContainerInit with the saved initArgs so the period options follow the chosen org, and
 * setFilter then applies those filters. When opened with isOpenByHyperLink, the common filters
 * take their defaults from the custom params, and the QFilters of the list filter parameter are
 * applied. filterContainerInit must run before a search click, since only it stores initArgs.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 坏账准备台账
 */
public class AccrualReserveList extends AbstractListPlugin {
	/**
	 * Kept so a search click can re-run filterContainerInit with the same arguments.
	 */
	private FilterContainerInitArgs initArgs;
	/**
	 * Set by the first search click and not reset anywhere in this class.
	 */
	private boolean isSearchClick;
	private List<QFilter> qFilters;
	/**
	 * Stays 0 until a default org is chosen or a search sets it; initFilterItems loads periods for
	 * this value.
	 */
	private long orgId = 0L;
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		this.initArgs = args;
		// An empty flag means this is the first init for the page.
		if (EmptyUtils.isEmpty(getPageCache().get("isPageOpen"))) {
			getPageCache().put("isPageOpen", "true");
			// 第一次打开列表时,已默认选中首个核算主体
			cacheFirstSelectedOrg(args);
			// 设置期间下拉框选项
			initFilterItems(args);
		} else if (this.isSearchClick) {
			// 若由搜索触发的界面重新加载,则需要根据选中的核算主体设置期间下拉框显示项
			initFilterItems(args);
		}
		
		// 判断是否来自业务模块超链接
		ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
		// A missing key means false; a present value is cast to boolean and must not be null.
		boolean isOpenByHyperLink=parameter.getCustomParams().containsKey("isOpenByHyperLink")?(boolean)parameter.getCustomParam("isOpenByHyperLink"):false;
	    if(isOpenByHyperLink) {	//通过超链接查询实现
			Map<String,Object> customParams=parameter.getCustomParams(); 
		    List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		    CommonFilterColumn commonFilter;
		    for(FilterColumn filterColumn : commonFilterColumns) {
		        commonFilter = (CommonFilterColumn) filterColumn;
		        String fieldName = commonFilter.getFieldName();
		        // A dotted field name is cut at its first dot to find the custom param, e.g.
		        // "period.id" looks up "period".
		        if(StringUtils.indexOf(fieldName, ".") != -1) {
		        	fieldName = StringUtils.substringBefore(commonFilter.getFieldName(), ".");
		        }
		        Object target = customParams.get(fieldName);
		        if(target != null) {
		        	commonFilter.setDefaultValue(target.toString());
		        	continue;
		        }
		    }
	    }
		
	}

	/**
	 * 设置期间下拉框列表
	 */
	private void initFilterItems(FilterContainerInitArgs args) {
		// When no periods come back, the combo keeps its current items.
		DynamicObject[] periods = BaddebtHelper.getPeriods(this.orgId);
		if (periods == null) {
			return;
		}
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
			// Only the first column whose field name starts with "period" is refilled.
			if (commonFilter.getFieldName().startsWith("period")) {
				commonFilter.getComboItems().clear();
				commonFilter.setComboItems(setPeriodComboItems(periods));
				break;
			}
		}
	}

	/**
	 * 设置适用期间下拉框选项<br>
	 * 		格式: Combox.Name = BizPeriod.name ; Combox.Value = BizPeriod.id
	 */
	private List<ComboItem> setPeriodComboItems(DynamicObject[] periods) {
		// Each item shows the period name in the current locale and holds the period pk as a
		// string.
		List<ComboItem> comboItems = new ArrayList<>(periods.length);
		for (DynamicObject period : periods) {
			comboItems.add(new ComboItem(new LocaleString(period.getLocaleString("name").getLocaleValue()), period
					.getPkValue().toString()));
		}
		return comboItems;
	}
	
	/**
	 * 获取并默认选中首个核算主体, 以缓存界面对象
	 */
	private void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
		ListShowParameter parameters = (ListShowParameter) this.getView().getFormShowParameter();
		// Only when opened from "ar_apphome" is the default taken from the org filter's combo
		// items: the current org if it is listed, else any listed org (HashSet order), else orgId
		// is left unchanged.
		if ("ar_apphome".equals(parameters.getParentFormId())) {
			Set<Long> hasPermOrgs = new HashSet<>(64);
			CommonFilterColumn commonFilter;

			for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
				// Only the first column whose name starts with "org" is processed, because of the
				// break below.
				hasPermOrgs.clear();
				commonFilter = (CommonFilterColumn) filterColumn;
				if (!commonFilter.getFieldName().startsWith("org")) {
					continue;
				}
				// 如果当前登录用户没有相应的权限, 则按如下逻辑选择默认值
				long currentOrgId = RequestContext.get().getOrgId();
				if (commonFilter.getComboItems() != null) {
					for (ComboItem item : commonFilter.getComboItems()) {
						hasPermOrgs.add(Long.valueOf(item.getValue()));
					}
				}
				if (hasPermOrgs.contains(currentOrgId)) {
					orgId = currentOrgId;
				} else if (!hasPermOrgs.isEmpty()) {
					// 提取一个有权限的核算主体
					orgId = hasPermOrgs.iterator().next();
				}
				break;
			}
		} else {// 从单据跳转方式
			// Otherwise the custom param "org" is parsed as a long, and the current request org is
			// used when it is empty.
			if (!EmptyUtils.isEmpty(parameters.getCustomParam("org"))) {
				this.orgId = Long.parseLong(parameters.getCustomParam("org").toString());
			} else {// 从数据中心等方式
				this.orgId = RequestContext.get().getOrgId();
			}
		}
		// Stored as a string under "org.id" whatever branch chose the value.
		getPageCache().put("org.id", String.valueOf(this.orgId));
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		// When opened by hyperlink and also after a search, the search filters are set after the
		// hyperlink ones.
		super.setFilter(e);
		ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
		boolean isOpenByHyperLink=parameter.getCustomParams().containsKey("isOpenByHyperLink")?(boolean)parameter.getCustomParam("isOpenByHyperLink"):false;
		if(isOpenByHyperLink) {
	    	List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
	    	e.setCustomQFilters(qFilters);
	    }
	    if(this.isSearchClick && this.qFilters != null) {
	    	e.setCustomQFilters(this.qFilters);
	    }
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		this.isSearchClick = true;
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFilterValues = filterValues.get("customfilter");
		// The list is rebuilt only when a "customfilter" group is present; otherwise the filters
		// from the previous search stay.
		if(customFilterValues != null) {
			if(this.qFilters == null) {
				this.qFilters = new ArrayList<QFilter>();
			} else {
				this.qFilters.clear();
			}
		    for(Map<String, List<Object>> map : customFilterValues) {
		    	// A chosen org also re-runs filterContainerInit; isSearchClick is already true, so
		    	// the period combo reloads for the new org.
		    	if("org.id".equals(map.get("FieldName").get(0))) {
		    		this.orgId = Long.parseLong(map.get("Value").get(0).toString());
					this.filterContainerInit(this.initArgs);
		    		this.qFilters.add(new QFilter("org.id", "=", this.orgId));
		    	}
		    	if("period.id".equals(map.get("FieldName").get(0))) {
		    		List<Object> lst = map.get("Value");
		    		// Empty value lists, or lists whose entries are all empty, add no filter.
		    		if(lst != null && lst.size() > 0) {
		    			Set<Long> longSet = this.convertToLongSet(lst);
		    			if(!longSet.isEmpty()) {
		    				this.qFilters.add(new QFilter("period.id", "in", longSet));
		    			}
		    		}
		    	}
		    	if("policytype.id".equals(map.get("FieldName").get(0))) {
		    		List<Object> lst = map.get("Value");
		    		if(lst != null && lst.size() > 0) {
		    			Set<Long> longSet = this.convertToLongSet(lst);
		    			if(!longSet.isEmpty()) {
		    				this.qFilters.add(new QFilter("policytype.id", "in", longSet));
		    			}
		    		}
		    	}
		    }
		}
	}
	
	/**
	 * Skips empty entries and removes duplicates, e.g. ["12", "12", "34"] gives {12, 34}; a
	 * non-numeric entry makes Long.valueOf throw.
	 */
	private Set<Long> convertToLongSet(Collection<Object> collection) {
		HashSet<Long> hashSet = new HashSet<Long>(collection.size());
		for (Object o : collection) {
			if (!EmptyUtils.isEmpty(o)) {
				hashSet.add(Long.valueOf(o.toString()));
			}
		}
		return hashSet;
	}
}
