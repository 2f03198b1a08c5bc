/*
 * Builds a chain of root, bundle, class and interface nodes with statuses unset, normal, abnormal
 * and notFound, and checks the exact text the printer makes of it.
 */
package com.garvanix.platform.admin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameworkElementStatusNodePrinterTest {

    @Test
    public void printsOneLineANodeIndentedByLevelAndMarksEveryStatusButNormal() {
        FrameworkElementStatusNode root = new FrameworkElementStatusNode(null, FrameworkElementStatusNode.NodeType.root);
        FrameworkElementStatusNode bundle = new FrameworkElementStatusNode("b", FrameworkElementStatusNode.NodeType.bundleType);
        bundle.setStatus(FrameworkElementStatusNode.NodeStatus.normal);
        FrameworkElementStatusNode service = new FrameworkElementStatusNode("c", FrameworkElementStatusNode.NodeType.ClassType);
        service.setStatus(FrameworkElementStatusNode.NodeStatus.abnormal);
        FrameworkElementStatusNode ref = new FrameworkElementStatusNode("i", FrameworkElementStatusNode.NodeType.interfaceType);
        ref.setStatus(FrameworkElementStatusNode.NodeStatus.notFound);
        // Each addNode hangs a node under the one before it, so the depths run from 0 to 3.
        root.addNode(bundle);
        bundle.addNode(service);
        service.addNode(ref);

        // The printer gives one line per node and one tab per level of depth. The root's status
        // was never set, so nothing follows "id: null,". Every status except normal gets "(X)".
        assertEquals("type: root,id: null,\n"
                + "\ttype: bundleType,id: b,status: normal\n"
                + "\t\ttype: ClassType,id: c,status: abnormal(X)\n"
                + "\t\t\ttype: interfaceType,id: i,status: notFound(X)\n",
                FrameworkElementStatusNodePrinter.print(root));
    }
}
