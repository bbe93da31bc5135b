// Stand-in for the platform's kd.bos.form.FormMetadataCache: form configurations (a bill form's entity is its id).
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
