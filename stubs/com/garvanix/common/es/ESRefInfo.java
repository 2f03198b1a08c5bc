package com.garvanix.common.es;

/**
 * Stands in for the platform library's reference of a component: an interface, and an optional
 * OSGi filter.
 */
public class ESRefInfo {
    private final String refInterface;
    private final String target;

    public ESRefInfo(String refInterface, String target) {
        this.refInterface = refInterface;
        this.target = target;
    }

    public String getRefInterface() {
        return refInterface;
    }

    public String getTarget() {
        return target;
    }
}
