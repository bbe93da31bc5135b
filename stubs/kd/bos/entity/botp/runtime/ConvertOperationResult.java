// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the bills a push made, or why it failed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }
}
