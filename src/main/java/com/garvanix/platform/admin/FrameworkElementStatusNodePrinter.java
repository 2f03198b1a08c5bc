/*
 * Renders a status tree as text, one line per node, indented by one tab per depth level, with (X)
 * after any status other than normal. Nodes with no status show none, and sibling order follows
 * HashMap iteration, so it is not stable between runs.
 */
package com.garvanix.platform.admin;

public class FrameworkElementStatusNodePrinter {

    public static String print(FrameworkElementStatusNode rootNode) {
        StringBuilder builder = new StringBuilder();
        print(rootNode, 0, builder);
        return builder.toString();
    }

    public static void print(FrameworkElementStatusNode node, int level,
                             StringBuilder builder) {
        for (int i = 0; i < level; i++) {
            builder.append("\t");
        }
        builder.append("type: " + node.getNodeType() + ",");
        builder.append("id: " + node.getNodeId() + ",");
        if (node.getStatus() != null) {
            builder.append("status: " + node.getStatus());
            if (!node.getStatus().equals(FrameworkElementStatusNode.NodeStatus.normal)) {
                builder.append("(X)");
            }
        }
        builder.append("\n");
        for (String key : node.getChildren().keySet()) {
            print(node.getChildren().get(key), level + 1, builder);
        }
    }

}
