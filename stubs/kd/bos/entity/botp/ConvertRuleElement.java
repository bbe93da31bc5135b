// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule and how it merges entry rows.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(GroupByPolicy groupByPolicy) {
        this.groupByPolicy = groupByPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
