// Stand-in for the platform's kd.bos.metadata.treebuilder.FormTreeBuilder: an entity's fields as a tree, entries as branches.
package kd.bos.metadata.treebuilder;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, Object options) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName());
        for (DynamicProperty prop : type.getProperties().values()) {
            if (!type.isEntry(prop.getName())) {
                root.getChildren().add(new TreeNode(type.getName(), prop.getName(), prop.getName()));
            }
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
            TreeNode node = new TreeNode(type.getName(), entry.getKey(), entry.getKey());
            for (DynamicProperty prop : entry.getValue().getProperties().values()) {
                node.getChildren().add(new TreeNode(entry.getKey(), entry.getKey() + "." + prop.getName(), prop.getName()));
            }
            root.getChildren().add(node);
        }
        return root;
    }
}
