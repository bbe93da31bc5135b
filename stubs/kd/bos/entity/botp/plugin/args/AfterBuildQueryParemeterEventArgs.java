// Stand-in for the platform's kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs: the source fields read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }
}
