// Stand-in for the platform's kd.bos.form.IClientViewProxy: calls to be made on the client's controls.
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String controlKey, String methodName, Object... args);
}
