// Stand-in for the platform's kd.bos.form.control.events.TreeNodeClickListener.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
