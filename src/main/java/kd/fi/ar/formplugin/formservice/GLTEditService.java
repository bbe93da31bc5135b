/*
 * Handles field-change events on an edit form for material, tax classification and tax rate, and
 * writes the derived values back through IDataModel. Each handler reads only the first
 * ChangeData's new value. The main path is taxsupertypenumChanged: it maps the class's
 * special-management text to a code, sets istax, looks up a single enabled and active bd_taxrate
 * row, and fills the top-level class name. getTopType returns nothing and leaves its answer in the
 * toptype field, so the caller must read that field right after the call, on the same instance.
 */
package kd.fi.ar.formplugin.formservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GLTEditService extends ArBaseF7Service {

	/**
	 * Written only by getTopType and read by taxsupertypenumChanged. It keeps the last root name
	 * found until the next walk replaces it.
	 */
	private String toptype = "";

	/**
	 * 物料的change事件
	 * 
	 * @param changeDatas
	 * @param model
	 * @param view
	 */
	public void materialChanged(ChangeData[] changeDatas, IDataModel model, IFormView view) {
		// Only the first change entry is used, so the array is assumed to be non-empty.
		Object propValue = changeDatas[0].getNewValue();
		DynamicObject material = (DynamicObject) propValue;
		// The model changes only when a material with a base unit is chosen; clearing the material
		// leaves spectype and measureunit as they were.
		if (material != null) {
			// 获取基本单位商品单位
			if (material.getDynamicObject("baseunit") != null) {
				// 获取型号
				String spectype = material.getString("modelnum");
				// The material's modelnum becomes spectype, and measureunit gets the primary key
				// of the base unit, not the object itself.
				model.setValue("spectype", spectype);
				// 设置计量单位=基本单位
				model.setValue("measureunit", material.getDynamicObject("baseunit").getPkValue());
			}
		}
	}

	/**
	 * 费用项目的change事件
	 * 
	 * @param changeDatas
	 * @param model
	 * @param view
	 */
	public void expenseitemChanged(ChangeData[] changeDatas, IDataModel model, IFormView view) {
	}

	/**
	 * 开票税务分类的change事件
	 * 
	 * @param changeDatas
	 * @param model
	 */
	public void taxsupertypenumChanged(ChangeData[] changeDatas, IDataModel model) {
		// A null new value, such as a cleared class, skips every step below except clearing
		// taxsupertypename.
		Object propValue = changeDatas[0].getNewValue();
		DynamicObject taxclasscode = (DynamicObject) propValue;
		// 设置专用管理
		if (taxclasscode != null) {
			// The text is null-checked before the switch because switching on a null String throws
			// NullPointerException.
			String vatspecialmanagement = taxclasscode.getString("vatspecialmanagement");
			// 匹配开票税分类下的特殊管理
			if (vatspecialmanagement != null) {
				// Only the three known texts and the empty string change the field. Any other text
				// leaves vatspecialmanagement as it was.
				switch (vatspecialmanagement) {
				// The empty text clears the field, while the three known texts map to the codes 1,
				// 2 and 3.
				case "":
					model.setValue("vatspecialmanagement", "");
					break;
				case "免税":
					model.setValue("vatspecialmanagement", 1);
					break;
				case "不征税":
					model.setValue("vatspecialmanagement", 2);
					break;
				case "普通零税率":
					model.setValue("vatspecialmanagement", 3);
					break;

				default:
					break;
				}
			}
			// istax is true only when there is no special-management text; any text, even one the
			// switch ignores, makes it false.
			if ("".equals(vatspecialmanagement) || vatspecialmanagement == null) {
				model.setValue("istax", true);
			} else {
				model.setValue("istax", false);
			}
			// The class code's rate is scaled by 100 to match bd_taxrate's taxrate column; for
			// example, 0.13 becomes 13.00.
			BigDecimal calculTax = taxclasscode.getBigDecimal("taxrate").multiply(new BigDecimal(100));
			// 设置税率后通过税率按enable+活动日期(小于等于当前日期)+失效日期（大于当前日期或者为空）过滤
			QFilter[] filters = new QFilter[] { new QFilter("taxrate", "=", calculTax)
					.and(new QFilter("enable", "=", '1')).and(new QFilter("activedate", "<=", new Date())).and(
							(new QFilter("expdate", ">", new Date())).or(new QFilter("expdate", "is null", null))) };
			// These are the only fields loaded for each matching tax-rate row.
			String selectors = "id,number,name,taxrate,enable,activedate,expdate";
			// The rows come from the cache and are keyed by primary key, so the map's size counts
			// distinct matching rates.
			Map<Object, DynamicObject> taxrateMap = BusinessDataServiceHelper.loadFromCache("bd_taxrate", selectors,
					filters);
			// The F7 field is filled only on an exact single match; zero or several matches clear
			// both tax fields.
			if (taxrateMap != null && taxrateMap.size() == 1) {
				// With exactly one entry, the first element of the values array is that entry.
				DynamicObject taxrate = taxrateMap.values().toArray(new DynamicObject[] {})[0];
				// 根据过滤条件定位到税率值
				model.setValue("taxratef7", taxrate.getPkValue());
				// taxrate takes the class code's unscaled value, such as 0.13, and not the matched
				// row's value of 13.
				model.setValue("taxrate", taxclasscode.get("taxrate"));
			} else {
				// Both fields are cleared together so the F7 field and the numeric rate never
				// disagree.
				model.setValue("taxratef7", null);
				model.setValue("taxrate", null);
			}
			// 递归查询顶级类型
			getTopType(taxclasscode);
			// This reads the field that getTopType has just set, so it must come after that call.
			model.setValue("taxsupertypename", toptype);
		} else {
			// Clearing the class clears only the top-type name; the tax fields keep their values.
			model.setValue("taxsupertypename", null);
		}
	}

	/**
	 * 税率的change事件
	 * 
	 * @param changeDatas
	 * @param model
	 */
	public void taxrateChanged(ChangeData[] changeDatas, IDataModel model) {
		Object propValue = changeDatas[0].getNewValue();
		// An empty selection leaves taxrate untouched instead of clearing it.
		if (!ObjectUtils.isEmpty(propValue)) {
			DynamicObject taxrate = (DynamicObject) propValue;
			// 如果用户选择了税率，则将税率/100后的值作为税率字段的值
			model.setValue("taxrate", taxrate.getBigDecimal("taxrate").divide(new BigDecimal(100)));
		}
	}

	/**
	 * 是否有税的change事件
	 * 
	 * @param changeDatas
	 * @param model
	 * @param view
	 */
	public void istaxChanged(ChangeData[] changeDatas, IDataModel model, IFormView view) {
		// The rate is cleared every time istax changes, and the rate field is editable only while
		// istax is true.
		Boolean istax = (Boolean) model.getValue("istax");
		model.setValue("taxrate", null);
		view.setEnable(istax, "taxrate");
	}

	/**
	 * 递归查询顶级类型
	 */
	public void getTopType(DynamicObject selfObject) {

		// The walk climbs one parent at a time and loads each parent from the er_taxclasscode
		// cache until it reaches a node with no parent.
		DynamicObject parentObject = selfObject.getDynamicObject("parent");
		if (parentObject != null) {
			Object pkValue = parentObject.getPkValue();
			// The parent is reloaded by its primary key, so the next step reads that record's own
			// parent link.
			DynamicObject parent = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(pkValue,
					"er_taxclasscode");
			getTopType(parent);
		} else {
			// The root's name is stored in the toptype field; a class with no parent yields its
			// own name.
			toptype = selfObject.getString("name");
		}
	}
}
