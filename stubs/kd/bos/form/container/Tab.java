// Stand-in for the platform's kd.bos.form.container.Tab: a tab control; the active page is recorded.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String pageKey) {
        record("activeTab", pageKey);
    }
}
