// Stand-in for the platform's kd.bos.form.CloseCallBack: the plug-in and action told when a child form closes.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin instanceof String ? plugin : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
