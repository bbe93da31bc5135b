/*
 * Keeps the close status of sim_original_bill source bills in step with the downstream bill. The
 * plugin asks the framework to read closestatus, sets it to closed on Save or Submit and back to
 * open on Delete, and then updates the source bills.
 */
package kd.fi.ar.formplugin.writeback;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：线下源收发货排程源单，上游回写插件
 */
public class OriginalBillWriteBackPlugin extends AbstractWriteBackPlugIn {
	/**
	 * 源收发货排程源单已关闭
	 */
	private static final String CLOSED = "1";
	/**
	 * 源收发货排程源单未关闭
	 */
	private static final String NOT_CLOSED = "0";

	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		String srcName = e.getSrcMainType().getName();
		super.beforeReadSourceBill(e);
		// Only this source type needs closestatus loaded for the later update.
		if ("sim_original_bill".equals(srcName)) {
			List<String> lst = e.getFieldKeys();
			// 源单
			lst.add("id");
			lst.add("closestatus");
		}
	}

	/**
	 * 回写修改源收发货排程源单状态 1-已关闭/已生效
	 *
	 * @param args After save source bill event args
	 */
	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs args) {
		super.afterSaveSourceBill(args);

		String srcName = args.getSrcSubMainType().getName();
		// Operation names are compared with case, so only "Delete", "Save" and "Submit" change the
		// status.
		String opType = getOpType();
		DynamicObject[] bills = args.getSrcDataEntities();

		if ("sim_original_bill".equals(srcName)) {
			//SRC删除时，回退状态
			if ("Delete".equals(opType)) {
				Arrays.stream(bills).forEach(o -> o.set("closestatus", NOT_CLOSED));
			}
			//SRC创建时，修改状态为已关闭
			if ("Save".equals(opType) || "Submit".equals(opType)) {
				Arrays.stream(bills).forEach(o -> o.set("closestatus", CLOSED));
			}
			// Runs for every operation on this source type, so other operations update the bills
			// with their status unchanged.
			SaveServiceHelper.update(bills);
		}
	}


}
