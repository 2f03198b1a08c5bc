/*
 * Pairs a bundle with one component configuration it declares and the implementation class name
 * that keys that configuration; the status service creates one for each provided interface when it
 * indexes bundles.
 */
package com.garvanix.platform.admin;

import com.garvanix.common.es.ComponentConfig;

import org.osgi.framework.Bundle;

public class ComponentInfo {
    Bundle bundle;
    ComponentConfig componentConfig;
    private String className;

    public ComponentInfo(Bundle bundle, ComponentConfig componentConfig, String className) {
        this.bundle = bundle;
        this.componentConfig = componentConfig;
        this.className = className;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public ComponentConfig getComponentConfig() {
        return componentConfig;
    }

    public String getClassName() {
        return className;
    }


}
