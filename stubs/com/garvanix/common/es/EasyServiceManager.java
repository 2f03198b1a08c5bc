package com.garvanix.common.es;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the platform's EasyService manager, over a real OSGi framework: easy-service
 * bundles are those with Declarative Services descriptors (a Service-Component header).
 */
public class EasyServiceManager implements IEasyServiceManager {
    private static final String SERVICE_COMPONENT = "Service-Component";
    private final BundleContext bundleContext;
    private final Map<Bundle, Map<String, ComponentConfig>> dsCache = new HashMap<Bundle, Map<String, ComponentConfig>>();

    public EasyServiceManager(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public boolean isEeasyServiceBundle(Bundle bundle) {
        return bundle.getHeaders().get(SERVICE_COMPONENT) != null;
    }

    @Override
    public Map<String, ComponentConfig> getDSMapFromCache(Bundle bundle) {
        Map<String, ComponentConfig> dsMap = dsCache.get(bundle);
        if (dsMap == null) {
            dsMap = new HashMap<String, ComponentConfig>();
            String header = bundle.getHeaders().get(SERVICE_COMPONENT);
            for (String path : header == null ? new String[0] : header.split(",")) {
                URL descriptor = bundle.getEntry(path.trim());
                if (descriptor != null) {
                    readDescriptor(descriptor, dsMap);
                }
            }
            dsCache.put(bundle, dsMap);
        }
        return dsMap;
    }

    /**
     * One config per component, keyed by its implementation class. Elements are matched by local
     * name, so descriptors with the scr namespace or without are both read.
     */
    private static void readDescriptor(URL descriptor, Map<String, ComponentConfig> dsMap) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            InputStream in = descriptor.openStream();
            NodeList components = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "component");
            in.close();
            for (int i = 0; i < components.getLength(); i++) {
                Element component = (Element) components.item(i);
                ComponentConfig config = new ComponentConfig(((Element) component.getElementsByTagNameNS("*", "implementation").item(0)).getAttribute("class"));
                NodeList provides = component.getElementsByTagNameNS("*", "provide");
                for (int j = 0; j < provides.getLength(); j++) {
                    config.getService().getInterfaces().add(((Element) provides.item(j)).getAttribute("interface"));
                }
                NodeList references = component.getElementsByTagNameNS("*", "reference");
                for (int j = 0; j < references.getLength(); j++) {
                    Element reference = (Element) references.item(j);
                    String target = reference.hasAttribute("target") ? reference.getAttribute("target") : null;
                    config.getRefMap().put(reference.getAttribute("name"), new ESRefInfo(reference.getAttribute("interface"), target));
                }
                dsMap.put(config.getName(), config);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read component descriptor " + descriptor, e);
        }
    }

    /**
     * The bundle's own class loader, or null while the bundle is not resolved.
     */
    @Override
    public ClassLoader getClassLoader(Bundle bundle) {
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        return wiring == null ? null : wiring.getClassLoader();
    }

    @Override
    public ClassLoader getBunldeClassLoader(Bundle bundle) {
        return getClassLoader(bundle);
    }

    @Override
    public Object getService(Class cls, ComponentContext context, String interfaceName, String target) {
        try {
            ServiceReference<?>[] references = bundleContext.getServiceReferences(interfaceName, target);
            return references == null ? null : bundleContext.getService(references[0]);
        } catch (InvalidSyntaxException e) {
            return null;
        }
    }
}
