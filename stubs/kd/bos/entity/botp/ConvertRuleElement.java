// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule (source, target, grouping).
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, GroupByPolicy groupByPolicy) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.groupByPolicy = groupByPolicy;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
