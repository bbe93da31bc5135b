// Stand-in for the platform's kd.bos.entity.botp.plugin.AbstractConvertPlugIn: the base of conversion (BOTP) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public class AbstractConvertPlugIn {
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertRuleElement rule;

    /** Set by the platform before the events: the rule and its source and target types. */
    public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
