// Stand-in for the platform's kd.bos.form.MessageBoxOptions: the buttons a message box offers.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
