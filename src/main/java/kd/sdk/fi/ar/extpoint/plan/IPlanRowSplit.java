/*
 * A single-method hook that receives the whole form view to act on.
 */
package kd.sdk.fi.ar.extpoint.plan;

import kd.bos.form.IFormView;

/**
 * 扩展点 FI_AR_PLANENTRY_SPLIT：财务应收单收款计划（planentity）的拆分
 */
public interface IPlanRowSplit {

    void splitPlanEntry(IFormView view);
}
