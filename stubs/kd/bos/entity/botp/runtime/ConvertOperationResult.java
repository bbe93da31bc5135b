// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the bills a push made, or why it failed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }
}
