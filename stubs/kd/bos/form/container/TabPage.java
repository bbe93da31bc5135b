// Stand-in for the platform's kd.bos.form.container.TabPage: a tab of a form; its caption is recorded.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        record("text", text.getLocaleValue());
    }
}
