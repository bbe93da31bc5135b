// Stand-in for the platform's kd.bos.form.MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
