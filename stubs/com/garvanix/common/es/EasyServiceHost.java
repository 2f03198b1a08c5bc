package com.garvanix.common.es;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.conf.EasyServiceConfAdmin;
import com.garvanix.common.log.JulLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;

/**
 * Stands in for the platform's EasyService container, which is not to be had here. The OSGi
 * framework under it is the real one (Apache Felix).
 */
public class EasyServiceHost {

    /**
     * Starts the framework that the classpath provides, with its storage in a new temporary folder.
     */
    public static Framework startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        return framework;
    }

    /**
     * Creates the component, sets each @ESRef field by type from the manager, log and conf
     * services, then calls its activate(ComponentContext).
     */
    public static <T> T activate(Class<T> componentClass, final BundleContext bundleContext, String confRoot) throws Exception {
        Object[] services = {new EasyServiceManager(bundleContext), new JulLog(), new EasyServiceConfAdmin(confRoot)};
        T component = componentClass.newInstance();
        for (Field field : componentClass.getDeclaredFields()) {
            for (Object service : services) {
                if (field.isAnnotationPresent(ESRef.class) && field.getType().isInstance(service)) {
                    field.setAccessible(true);
                    field.set(component, service);
                }
            }
        }
        // Only getBundleContext is called on the context.
        ComponentContext context = (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
                new Class[]{ComponentContext.class},
                (proxy, method, args) -> "getBundleContext".equals(method.getName()) ? bundleContext : null);
        Method activate = componentClass.getDeclaredMethod("activate", ComponentContext.class);
        activate.setAccessible(true);
        activate.invoke(component, context);
        return component;
    }
}
