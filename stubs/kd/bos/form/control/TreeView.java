// Stand-in for the platform's kd.bos.form.control.TreeView: a tree whose nodes are recorded; a node click raises the
// tree-node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void deleteAllNodes() {
        roots.clear();
        record("nodes", nodes(roots));
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        record("nodes", nodes(roots));
    }

    public void setRootVisible(boolean visible) {
        record("rootVisible", visible);
    }

    public void expand(String nodeId) {
        record("expanded", nodeId);
    }

    public void focusNode(TreeNode node) {
        record("focus", node.getId());
    }

    /** A click on a node (as the user or a plug-in does): the listeners are raised. */
    public void treeNodeClick(String parentId, Object nodeId) {
        record("nodes", nodes(roots));
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(event);
        }
    }

    private static List<Object> nodes(List<TreeNode> nodes) {
        List<Object> result = new ArrayList<>();
        for (TreeNode node : nodes) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", node.getId());
            json.put("text", node.getText());
            if (!node.getChildren().isEmpty()) {
                json.put("children", nodes(node.getChildren()));
            }
            result.add(json);
        }
        return result;
    }
}
