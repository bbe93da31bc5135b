// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule, how it merges entry rows and
// which target header fields its field map fills.
package kd.bos.entity.botp;

import java.util.Collection;

public class ConvertRuleElement {
    private final GroupByPolicy groupByPolicy;
    private final Collection<String> mappedFields;

    public ConvertRuleElement(GroupByPolicy groupByPolicy, Collection<String> mappedFields) {
        this.groupByPolicy = groupByPolicy;
        this.mappedFields = mappedFields;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }

    /** Whether the field map fills this target header field. */
    public boolean mapsField(String targetField) {
        return mappedFields.contains(targetField);
    }
}
