// Stand-in for the platform's kd.bos.form.control.Label: a text on the form; the text set is recorded.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        record("text", text);
    }
}
