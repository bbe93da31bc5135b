// Stand-in for the platform's kd.bos.form.container.Container: a panel of a form; whether it can collapse is recorded.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapsible(boolean collapsible) {
        record("collapsible", collapsible);
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}
