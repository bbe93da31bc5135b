// Stand-in for the platform's kd.bos.entity.botp.GroupByPolicy: how a conversion rule merges entry rows.
package kd.bos.entity.botp;

public class GroupByPolicy {
    private final String groupMode2;
    private final String groupMode3;

    public GroupByPolicy(String groupMode2, String groupMode3) {
        this.groupMode2 = groupMode2;
        this.groupMode3 = groupMode3;
    }

    public String getGroupMode2() {
        return groupMode2;
    }

    public String getGroupMode3() {
        return groupMode3;
    }
}
