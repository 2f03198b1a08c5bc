/*
 * Node of the status tree that a framework check returns, holding an id, a type, a check result
 * and two detail strings, with children keyed by their ids. Status stays null until a check sets
 * it, and the root node has a null id.
 */
package com.garvanix.platform.admin;

import java.util.HashMap;
import java.util.Map;

public class FrameworkElementStatusNode {
    String nodeId;
    NodeType nodeType;
    NodeStatus status;
    String nodeDetail;
    /**
     * Holds the failure explanation, while nodeDetail holds what was checked or observed, such as
     * a service target filter or a bundle's actual state.
     */
    String statusDetail;

    public enum NodeStatus {
        normal,
        abnormal,
        notFound
    }

    public enum NodeType {
        bundleType,
        ClassType,
        interfaceType,
        root
    }

    //对于bundle来说使用SymbolicName作为key，对于service来说使用classname作为key
    Map<String, FrameworkElementStatusNode> children = new HashMap<String, FrameworkElementStatusNode>();

    public FrameworkElementStatusNode(String nodeId, NodeType nodeType) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
    }

    public FrameworkElementStatusNode(String nodeId, NodeType nodeType, String nodeDetail) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeDetail = nodeDetail;

    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public NodeStatus getStatus() {
        return status;
    }

    public void setStatus(NodeStatus status) {
        this.status = status;
    }

    public Map<String, FrameworkElementStatusNode> getChildren() {
        return children;
    }

    public void setChildren(Map<String, FrameworkElementStatusNode> children) {
        this.children = children;
    }

    public String getNodeDetail() {
        return nodeDetail;
    }

    public void setNodeDetail(String nodeDetail) {
        this.nodeDetail = nodeDetail;
    }

    /**
     * Keyed by the child's id, so adding a second child with the same id replaces the first; a
     * null id is allowed as a HashMap key.
     */
    public void addNode(FrameworkElementStatusNode childNode) {
        children.put(childNode.getNodeId(), childNode);
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public void setStatusDetail(String statusDetail) {
        this.statusDetail = statusDetail;
    }
}
