// Stand-in for the platform's kd.bos.form.StyleCss: the inline style of a form shown in a dialog.
package kd.bos.form;

public class StyleCss {
}
