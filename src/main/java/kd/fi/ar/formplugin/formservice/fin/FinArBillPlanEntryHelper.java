/*
 * Plan-entry helpers for the receipt plan. Rows are split either through PlanRowSplitService via
 * BizExtendHelper (deprecated overloads) or through an IPlanRowSplit plugin proxy. The header due
 * date is then set to the latest plan due date, and that date becomes the minimum selectable date
 * of the duedate control. Splitting runs first, then the header date is derived from the resulting
 * rows, then the control is limited.
 */
package kd.fi.ar.formplugin.formservice.fin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

/**
 * 收款计划 分录操作类
 */
public class FinArBillPlanEntryHelper {

    /**
     * 拆分计划分录，并设置头到期日及其最小日期
     * 过期方法，废弃
     */
    @Deprecated
    public static void calculatePlanEntryAndSetHeadDueDate(IFormView view) {
        calculatePlanEntry(view);
        setHeadDueDate(view.getModel());
        // The minimum date is read after setHeadDueDate, so the header due date cannot be picked
        // earlier than the latest plan date.
        DateEdit headDueDateControl = view.getControl("duedate");
        headDueDateControl.setMinDate((Date) view.getModel().getValue("duedate"));
    }

    /**
     * 拆分计划分录，并设置头到期日及其最小日期
     */
    public static void calculatePlanEntryAndSetHeadDueDate(IFormView view, PluginProxy<IPlanRowSplit> planSplitPlugin) {
        calculatePlanEntry(view, planSplitPlugin);
        setHeadDueDate(view.getModel());
        DateEdit headDueDateControl = view.getControl("duedate");
        headDueDateControl.setMinDate((Date) view.getModel().getValue("duedate"));
    }

    /**
     * 拆分计划分录
     * 过期方法，废弃
     */
    @Deprecated
    public static void calculatePlanEntry(IFormView view) {
        splitPlanEntry(view);
    }

    /**
     * 拆分计划分录
     */
    public static void calculatePlanEntry(IFormView view, PluginProxy<IPlanRowSplit> planSplitPlugin) {
        splitPlanEntry(view, planSplitPlugin);
    }

    /**
     * 根据计划分录到款日期给头到款日期赋值
     */
    public static void setHeadDueDate(IDataModel model) {
        // Unlike the bill form helper, this always writes duedate. It becomes null when there are
        // no plan rows or none has a date.
        DynamicObjectCollection planEntries = model.getEntryEntity("planentity");
        Date planMaxDuedate = null;
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                // If the first row's date is null, the next row's date replaces it; null dates
                // never replace a date already found.
                planMaxDuedate = planEntryDueDate;
            } else if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        model.setValue("duedate", planMaxDuedate);
    }

    @Deprecated
    private static void splitPlanEntry(IFormView view) {
        BizExtendHelper.invokePlanRowSplitExt(PlanRowSplitService.getInstance(), view);
    }

    private static void splitPlanEntry(IFormView view, PluginProxy<IPlanRowSplit> planSplitPlugin) {
        // The splitting itself is done by the plugin on the view. The lambda returns null because
        // no result is used.
        planSplitPlugin.callReplaceIfPresent(plugin -> {
            plugin.splitPlanEntry(view);
            return null;
        });
    }

}
