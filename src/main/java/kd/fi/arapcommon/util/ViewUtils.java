/*
 * Sets the enabled state or visibility of controls by key on a form plugin's view.
 */
package kd.fi.arapcommon.util;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面工具
 */
public class ViewUtils {

    /**
     * All keys are passed to the view in a single call.
     */
    public static void setEnable(AbstractFormPlugin plugin, boolean enable, String... keys) {
        plugin.getView().setEnable(enable, keys);
    }

    public static void setVisible(AbstractFormPlugin plugin, boolean visible, String... keys) {
        plugin.getView().setVisible(visible, keys);
    }
}
