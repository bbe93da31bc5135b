// Stand-in for the platform's kd.bos.bill.AbstractBillPlugIn: the base of bill-form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
