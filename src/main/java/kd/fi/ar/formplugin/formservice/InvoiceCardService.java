/*
 * Moves seller and buyer details between a bill's data model and a map, fills seller fields from
 * an organization, and switches between the "add" panel and the info labels. initSellerParamMap
 * and initBuyerParamMap store the party field as its primary key so that setSellerInfo and
 * setBuyerInfo can write the map back into the model. Each set method then calls its label method
 * so the visible panels match the new values. All members are static and share no state.
 */
package kd.fi.ar.formplugin.formservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 开票通知单各种操作
 * 
 */
public class InvoiceCardService {

	/**
	 * 根据组织将其信息自动填充到卖方
	 * 
	 * @param m
	 * @param org
	 */
	public static void fillSellerInfo(IDataModel m, DynamicObject org) {
		// 卖方信息
		m.setValue("seller", org.getPkValue());
		// The registered firm name is used when present; otherwise the organization's name fills
		// sellername.
		if (StringUtils.isEmpty(org.getString("ffirmname"))){
			m.setValue("sellername", org.getString("name"));
		}else{
			m.setValue("sellername", org.getString("ffirmname"));
		}
		//纳税人识别号
		m.setValue("sellertin", org.get("ftaxregnum"));
		//注册地址
		m.setValue("selleraddr", org.getString("faddress"));
		//注册电话
		m.setValue("sellertel", org.get("phone"));
		//开户银行
		m.setValue("sellerbank", org.getString("depositbank"));
		//银行账号
		m.setValue("selleracct", org.get("bankaccount"));
	}

	/**
	 * 初始化卖方信息，一般是组织
	 * 
	 * @param m
	 */
	public static Map<String, Object> initSellerParamMap(IDataModel m) {
		// The map holds plain values, so it can be passed to setSellerInfo later.
		Map<String, Object> map = new HashMap<>();
		Object seller = m.getValue("seller");
		// A selected seller is replaced by its primary key, and a null seller stays null in the
		// map.
		if (seller != null) {
			DynamicObject obj = (DynamicObject) seller;
			seller = obj.getPkValue();
		}
		map.put("seller", seller);
		map.put("sellername", m.getValue("sellername"));
		map.put("sellertin", m.getValue("sellertin"));
		map.put("selleraddr", m.getValue("selleraddr"));
		map.put("sellertel", m.getValue("sellertel")); 
		map.put("sellerbank", m.getValue("sellerbank"));
		map.put("selleracct", m.getValue("selleracct"));
		return map;
	}

	/**
	 * 设置卖方信息
	 * 
	 * @param form
	 * @param map
	 *           
	 */
	 
	public static void setSellerInfo(AbstractBillPlugIn form, Map<String, Object> map) {
		// The seven keys written here match those made by initSellerParamMap; a missing key writes
		// null.
		IDataModel model = form.getView().getModel();
		model.setValue("seller", map.get("seller"));
		model.setValue("sellername", map.get("sellername"));
		model.setValue("sellertin", map.get("sellertin"));
		model.setValue("selleraddr", map.get("selleraddr"));
		model.setValue("sellertel", map.get("sellertel"));
		model.setValue("sellerbank", map.get("sellerbank"));
		model.setValue("selleracct", map.get("selleracct"));

		
		
		// 设置展示控件
		setSellerLabel(form);
	}
	
	/**
	 * 设置卖方的展示控件
	 * 
	 */
	public static void setSellerLabel(AbstractBillPlugIn form) {

		IDataModel model = form.getView().getModel();

		// Whether the seller exists depends only on sellername; a null or whitespace-only name
		// shows the "add seller" panel.
		if (model.getValue("sellername") == null || "".equals(model.getValue("sellername").toString().trim())) {
			// 控制显示“添加卖方”
			form.getView().setVisible(Boolean.TRUE, new String[] { "flex_addseller" });
			// 隐藏显示卖方信息的label
			form.getView().setVisible(Boolean.FALSE, new String[] { "flex_sellerinfo" });

		} else {

			((Label) form.getControl("sname")).setText(model.getValue("sellername").toString());
			((Label) form.getControl("stin")).setText(model.getValue("sellertin").toString());
			((Label) form.getControl("saddr")).setText(model.getValue("selleraddr").toString());
			((Label) form.getControl("stel")).setText(model.getValue("sellertel").toString());
			((Label) form.getControl("sbank")).setText(model.getValue("sellerbank").toString());
			((Label) form.getControl("sacct")).setText(model.getValue("selleracct").toString());

			// After filling the labels, the add panel is hidden and the info panel is shown, so
			// exactly one of them is visible.
			form.getView().setVisible(Boolean.FALSE, new String[] { "flex_addseller" });
			form.getView().setVisible(Boolean.TRUE, new String[] { "flex_sellerinfo" });
		}

	}
	
	/**
	 * 初始化买方信息
	 * 
	 * @param m
	 */
	public static Map<String, Object> initBuyerParamMap(IDataModel m) {
		Map<String, Object> map = new HashMap<>();
		// As with the seller, a selected buyer is stored by primary key, and null stays null.
		Object buyer = m.getValue("buyer");
		if (buyer != null) {
			DynamicObject obj = (DynamicObject) buyer;
			buyer = obj.getPkValue();
		}
		map.put("buyer", buyer);
		map.put("buyername", m.getValue("buyername"));
		// asstacttype is collected here, but setBuyerInfo does not write it back.
		map.put("asstacttype", m.getValue("asstacttype"));
		map.put("buyertin", m.getValue("buyertin"));
		map.put("buyeraddr", m.getValue("buyeraddr"));
		map.put("buyertel", m.getValue("buyertel")); 
		map.put("buyerbank", m.getValue("buyerbank"));
		map.put("buyeracct", m.getValue("buyeracct"));
		return map;
	}
	
	/**
	 * 设置买方信息
	 * 
	 * @param form
	 * @param map
	 *           
	 */
	 
	public static void setBuyerInfo(AbstractBillPlugIn form, Map<String, Object> map) {
		// Only the buyer and its six detail fields are written back, followed by a refresh of the
		// buyer labels.
		IDataModel model = form.getView().getModel();
		model.setValue("buyer", map.get("buyer"));
		model.setValue("buyername", map.get("buyername"));
		model.setValue("buyertin", map.get("buyertin"));
		model.setValue("buyeraddr", map.get("buyeraddr"));
		model.setValue("buyertel", map.get("buyertel"));
		model.setValue("buyerbank", map.get("buyerbank"));
		model.setValue("buyeracct", map.get("buyeracct"));

		
		// 设置展示控件
		setBuyerLabel(form);
	}
	
	/**
	 * 设置买方的展示控件
	 * 
	 */
	public static void setBuyerLabel(AbstractBillPlugIn form) {

		IDataModel model = form.getView().getModel();

		// The "add buyer" panel appears only when both the buyer reference and buyername are
		// empty; either one being set shows the info labels.
		if (model.getValue("buyer") == null && EmptyUtils.isEmpty(model.getValue("buyername"))) {
			// 控制显示“添加买方”
			form.getView().setVisible(Boolean.TRUE, new String[] { "flex_addbuyer" });
			// 隐藏显示买方信息的label
			form.getView().setVisible(Boolean.FALSE, new String[] { "flex_buyerinfo" });

		} else {

			((Label) form.getControl("bname")).setText((String) model.getValue("buyername"));
			((Label) form.getControl("btin")).setText(model.getValue("buyertin").toString());
			((Label) form.getControl("baddr")).setText(model.getValue("buyeraddr").toString());
			((Label) form.getControl("btel")).setText(model.getValue("buyertel").toString());
			((Label) form.getControl("bbank")).setText(model.getValue("buyerbank").toString());
			((Label) form.getControl("bacct")).setText(model.getValue("buyeracct").toString());

			// The two buyer panels are always toggled opposite to each other.
			form.getView().setVisible(Boolean.FALSE, new String[] { "flex_addbuyer" });
			form.getView().setVisible(Boolean.TRUE, new String[] { "flex_buyerinfo" });
		}

	}
}
