package com.garvanix.common.es;

import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

/**
 * Stands in for the platform library's EasyService manager.
 */
public interface IEasyServiceManager {
    boolean isEeasyServiceBundle(Bundle bundle);

    /**
     * Implementation class name to component config, read once per bundle.
     */
    Map<String, ComponentConfig> getDSMapFromCache(Bundle bundle);

    ClassLoader getClassLoader(Bundle bundle);

    ClassLoader getBunldeClassLoader(Bundle bundle);

    /**
     * The service registered for interfaceName that matches target (an OSGi filter, or null), or
     * null if there is none.
     */
    Object getService(Class cls, ComponentContext context, String interfaceName, String target);
}
