// Stand-in for the platform's kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs: the target bill fields to read.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
