package com.garvanix.common.es;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * Stands in for the platform library's component config: one component of a bundle, named after
 * its implementation class.
 */
public class ComponentConfig {
    private final String name;
    private final Service service = new Service();
    private final Map<String, ESRefInfo> refMap = new HashMap<String, ESRefInfo>();

    public ComponentConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    /**
     * Reference name to reference.
     */
    public Map<String, ESRefInfo> getRefMap() {
        return refMap;
    }

    /**
     * Null here: no Declarative Services runtime gives a component its context.
     */
    public ComponentContext getContext() {
        return null;
    }

    public static class Service {
        private final List<String> interfaces = new ArrayList<String>();

        /**
         * The provided interface names; empty for a component that provides none.
         */
        public List<String> getInterfaces() {
            return interfaces;
        }
    }
}
