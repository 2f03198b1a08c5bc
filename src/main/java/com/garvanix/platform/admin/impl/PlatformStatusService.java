/*
 * Answers platform status queries from an index of which components provide which interfaces,
 * built once at activation together with a map of environment values. checkFrameworkStatus walks
 * an expected FrameworkInfo and grows a tree: bundle nodes under a root, class nodes under each
 * bundle, and, for an unavailable component service, nodes for its references and their candidate
 * providers. The recursion stops when services are found, missing or already on the current path.
 * activate must run first, since every check reads bundleContext and itf2ComponentCfg.
 */
package com.garvanix.platform.admin.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.es.ComponentConfig;
import com.garvanix.common.es.ESRefInfo;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.log.ILog;
import com.garvanix.platform.admin.BundleInfo;
import com.garvanix.platform.admin.ComponentInfo;
import com.garvanix.platform.admin.FrameworkElementStatusNode;
import com.garvanix.platform.admin.FrameworkInfo;
import com.garvanix.platform.admin.IPlatformStatusService;
import com.garvanix.platform.admin.ServiceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

@EasyService
public class PlatformStatusService implements IPlatformStatusService {
    @ESRef
    IEasyServiceManager easyServiceManager;
    BundleContext bundleContext;

    /**
     * Maps each interface name to every component providing it across EasyService bundles; filled
     * only in activate, so bundles installed later are not listed.
     */
    Map<String, List<ComponentInfo>> itf2ComponentCfg = new HashMap<String, List<ComponentInfo>>();
    /**
     * Build properties go in first, then OS environment variables, so an environment variable wins
     * over a build property of the same name.
     */
    Map<String, String> platformEnvMap = new HashMap<String, String>();
    @ESRef
    ILog log;
    @ESRef
    IEasyServiceConfAdmin confAdmin;

    private void initEnvMap() {
        try {
            Properties buildProperties = new Properties();
            // Reads the build properties file from the configuration root as UTF-8. If opening or
            // loading fails, the error is logged and the environment variables on the next lines
            // are not added either.
            try (FileInputStream pin = new FileInputStream(new File(confAdmin.getConfRoot(), "BUILD_PROPERTIES"))) {
                buildProperties.load(new InputStreamReader(pin, "utf-8"));
            }
            // Properties is a Map of Object to Object; the raw cast relies on the loaded keys and
            // values being strings.
            platformEnvMap.putAll((Map) buildProperties);
            platformEnvMap.putAll(System.getenv());
        } catch (Exception e) {
            log.error("无法找到BUILD_PROPERTIES文件，请在build-util.xml的deploy.runtime中添加：\n" +
                    "<tstamp>\n" +
                    " <format property='build.date' pattern='yyyyMMdd'  unit='hour' locale='zh,CN'/>\n" +
                    "</tstamp>\n" +
                    "<property environment='env' />\n" +
                    "<echo file='@{deploy.root}/instance/conf/BUILD_PROPERTIES' append='true'>APP_FULL_VER=${product.name}_${product.version}_${env.BUILD_NUMBER}_${build.date}</echo>\n", e);
        }

    }

    protected void activate(ComponentContext context) {
        initEnvMap();
        // The context must be stored before buildServiceIndex, which lists bundles through it.
        bundleContext = context.getBundleContext();
        buildServiceIndex();
    }

    private void buildServiceIndex() {
        Bundle[] bundles = bundleContext.getBundles();
        for (Bundle bundle : bundles) {
            // Only bundles that the service manager recognises as EasyService bundles contribute
            // to the index.
            if (easyServiceManager.isEeasyServiceBundle(bundle)) {
                appendIndexOfEasyServiceBundle(bundle);
            }
        }
    }

    private void appendIndexOfEasyServiceBundle(Bundle bundle) {
        Map<String, ComponentConfig> ccMap = easyServiceManager.getDSMapFromCache(bundle);
        for (String impCls : ccMap.keySet()) {
            ComponentConfig componentCfg = ccMap.get(impCls);
            // A component providing two interfaces is added under both, and each list keeps the
            // order in which bundles and components were visited.
            for (String itf : componentCfg.getService().getInterfaces()) {
                if (!itf2ComponentCfg.containsKey(itf)) {
                    itf2ComponentCfg.put(itf, new ArrayList<ComponentInfo>());
                }
                itf2ComponentCfg.get(itf).add(new ComponentInfo(bundle, componentCfg, impCls));
            }
        }
    }

    /**
     * Returns the state of the first bundle whose symbolic name equals the argument, or 0, which
     * is not an OSGi state value, when none matches.
     */
    public int query(String symbolicName) {
        Bundle[] bundles = bundleContext.getBundles();
        for (Bundle b : bundles) {
            if (Objects.equals(b.getSymbolicName(), symbolicName)) {
                return b.getState();
            }
        }
        return 0;
    }

    @Override
    public FrameworkElementStatusNode checkFrameworkStatus(FrameworkInfo expected) {
        if (expected == null || expected.getBundleInfos().isEmpty()) {
            return null;
        }

        // The root has a null id and no status, so it prints as id: null with no status.
        FrameworkElementStatusNode rootnode = new FrameworkElementStatusNode(null, FrameworkElementStatusNode.NodeType.root);

        fitFrameworkInfo(rootnode, expected);

        return rootnode;
    }

    private void fitFrameworkInfo(FrameworkElementStatusNode rootnode, FrameworkInfo expected) {
        List<BundleInfo> bundleInfos = expected.getBundleInfos();
        for (BundleInfo bundleInfo : bundleInfos) {
            // Two expected entries with the same symbolic name are both checked, but the later
            // node replaces the earlier one under the root.
            FrameworkElementStatusNode bundleNode = new FrameworkElementStatusNode(bundleInfo.getSymbolicName(), FrameworkElementStatusNode.NodeType.bundleType);
            rootnode.addNode(bundleNode);
            fitBundleInfo(bundleInfo, bundleNode);
        }

    }

    private void fitBundleInfo(BundleInfo bundleInfo, FrameworkElementStatusNode bundleNode) {
        Bundle[] bundles = bundleContext.getBundles();
        for (Bundle b : bundles) {
            if (Objects.equals(b.getSymbolicName(), bundleInfo.getSymbolicName())) {
                // An exact match is required: expecting ACTIVE (32) while the bundle is RESOLVED
                // (4) yields abnormal with the detail state is 4, and that bundle's services are
                // not checked.
                if (bundleInfo.getExpectedStatus() != b.getState()) {
                    bundleNode.setStatus(FrameworkElementStatusNode.NodeStatus.abnormal);
                    bundleNode.setNodeDetail("state is " + b.getState());
                    return;
                }
                bundleNode.setStatus(FrameworkElementStatusNode.NodeStatus.normal);

                fitServicesInfo(bundleInfo, bundleNode, b);
                return;
            }
        }
        // Reached only when no installed bundle has the expected symbolic name.
        bundleNode.setStatus(FrameworkElementStatusNode.NodeStatus.notFound);
    }

    private void fitServicesInfo(BundleInfo bundleInfo, FrameworkElementStatusNode bundleNode, Bundle b) {
        for (ServiceInfo serviceInfo : bundleInfo.getServiceInfos()) {
            FrameworkElementStatusNode serviceNode = new FrameworkElementStatusNode(serviceInfo.getClassname(), FrameworkElementStatusNode.NodeType.ClassType);
            // The target filter is kept as the detail, so an inspected node shows which
            // registration was asked for.
            serviceNode.setNodeDetail(serviceInfo.getTarget());
            bundleNode.addNode(serviceNode);
            fitSingleServiceInfo(serviceInfo, serviceNode, b);
        }
    }


    private void fitSingleServiceInfo(ServiceInfo serviceInfo, FrameworkElementStatusNode serviceNode, Bundle b) {
        Map<String, ComponentConfig> ccMap = easyServiceManager.getDSMapFromCache(b);
        ClassLoader bundleClassLoader = easyServiceManager.getClassLoader(b);
        // A class name that is not a declared component of the bundle is loaded through the
        // bundle's class loader and looked up directly with a null context; if that lookup returns
        // a service, this branch sets no status.
        if (!ccMap.containsKey(serviceInfo.getClassname())) {
            Class impClass = null;
            try {
                impClass = bundleClassLoader.loadClass(serviceInfo.getClassname());
            } catch (Exception e) {
                serviceNode.setStatus(FrameworkElementStatusNode.NodeStatus.notFound);
                serviceNode.setStatusDetail(new StringBuilder("bundle ").append(b.getSymbolicName()).append(" cannot find class ").append(serviceInfo.getClassname()).toString());
                return;
            }
            Object serviceObj = easyServiceManager.getService(impClass, null, serviceInfo.getInterfaceName(), serviceInfo.getTarget());
            if (serviceObj == null) {
                serviceNode.setStatus(FrameworkElementStatusNode.NodeStatus.abnormal);
                serviceNode.setStatusDetail(new StringBuilder("class ")
                        .append(serviceInfo.getClassname())
                        .append(" has not be register to be service of interface ")
                        .append(serviceInfo.getInterfaceName())
                        .append(serviceInfo.getTarget() == null ? "" : " with target " + serviceInfo.getTarget())
                        .toString());
            }
        } else {
            ComponentConfig componentConfig = ccMap.get(serviceInfo.getClassname());
            // A fresh set for each expected service, so cycle tracking covers only the chain of
            // references below this one service.
            fitComponentInfo(serviceNode, bundleClassLoader, componentConfig, serviceInfo.getTarget(), serviceInfo.getInterfaceName(), new HashSet<ComponentConfig>());
        }
    }

    /**
     * A class load failure marks the node notFound, and no lookup runs. exploring holds the
     * components whose causes are being explored above this node.
     */
    private void fitComponentInfo(FrameworkElementStatusNode serviceNode, ClassLoader bundleClassLoader, ComponentConfig componentConfig, String target,
                                  String interfaceName, Set<ComponentConfig> exploring) {
        Class componentClass = null;
        try {
            componentClass = bundleClassLoader.loadClass(componentConfig.getName());
        } catch (Exception e) {
            e.printStackTrace();
            serviceNode.setStatus(FrameworkElementStatusNode.NodeStatus.notFound);
            serviceNode.setStatusDetail("cannot find class " + componentConfig.getName());
            return;
        }
        // The lookup uses the component's own context, with the interface and target passed in by
        // the caller.
        Object serviceObj = easyServiceManager.getService(componentClass, componentConfig.getContext(), interfaceName, target);
        if (serviceObj != null) {
            serviceNode.setStatus(FrameworkElementStatusNode.NodeStatus.normal);
        } else {
            serviceNode.setStatus(FrameworkElementStatusNode.NodeStatus.abnormal);
            // Causes are explored only when the service is unavailable, and not again for a
            // component being explored above, so a reference cycle ends. The children added are
            // the component's references.
            if (exploring.add(componentConfig)) {
                setFailCauseOfComponent(componentClass, componentConfig, serviceNode, exploring);
                // Removing it after the descent keeps only ancestors in the set: if A references B
                // and C and both need D, D is explored under B and again under C.
                exploring.remove(componentConfig);
            }
        }
    }

    /**
     * 找到组件无法获取的依赖，至少有一个是有问题的：
     * 1. 服务类找不到
     * 2. 服务类找到了，但没有正确注册成服务
     * 3. bundle没有启动
     */
    private void setFailCauseOfComponent(Class componentClass, ComponentConfig componentConfig, FrameworkElementStatusNode serviceNode, Set<ComponentConfig> exploring) {
        // Each reference gets an interface node, looked up with the referencing component's class
        // and context and the reference's own target.
        Map<String, ESRefInfo> refMap = componentConfig.getRefMap();
        for (String refStr : refMap.keySet()) {
            ESRefInfo esRefInfo = refMap.get(refStr);
            FrameworkElementStatusNode refServiceNode = new FrameworkElementStatusNode(esRefInfo.getRefInterface(), FrameworkElementStatusNode.NodeType.interfaceType);
            refServiceNode.setNodeDetail(esRefInfo.getTarget());
            serviceNode.addNode(refServiceNode);
            Object serviceObj = easyServiceManager.getService(componentClass, componentConfig.getContext(), esRefInfo.getRefInterface(), esRefInfo.getTarget());
            if (serviceObj != null) {
                refServiceNode.setStatus(FrameworkElementStatusNode.NodeStatus.normal);
                continue;
            }

            // No indexed component provides the interface, so there is nothing further to explore.
            if (!itf2ComponentCfg.containsKey(esRefInfo.getRefInterface())) {
                refServiceNode.setStatus(FrameworkElementStatusNode.NodeStatus.notFound);
                continue;
            }

            refServiceNode.setStatus(FrameworkElementStatusNode.NodeStatus.abnormal);
            // Every indexed provider becomes a class node and is checked with its own bundle's
            // class loader, against the reference's interface and target; providers sharing a name
            // replace each other as children.
            List<ComponentInfo> componentCfgs = itf2ComponentCfg.get(esRefInfo.getRefInterface());
            for (ComponentInfo cc : componentCfgs) {
                FrameworkElementStatusNode componentStatusNode = new FrameworkElementStatusNode(cc.getComponentConfig().getName(), FrameworkElementStatusNode.NodeType.ClassType);
                refServiceNode.addNode(componentStatusNode);
                fitComponentInfo(componentStatusNode, easyServiceManager.getBunldeClassLoader(cc.getBundle()), cc.getComponentConfig(), esRefInfo.getTarget(), esRefInfo.getRefInterface(), exploring);
            }
        }
    }

    @Override
    public List<ComponentInfo> getBundleAndComponentConfigsOfService(String itfName) {
        // Returns null for an interface with no indexed provider; otherwise it returns the index's
        // own list, so changes made by a caller alter the index.
        return itf2ComponentCfg.get(itfName);
    }

    @Override
    public String getPlatformEnv(String envName) {
        return platformEnvMap.get(envName);
    }

    @Override
    public Map<String, String> getPlatformEnvMap() {
        // Returns the live map used by getPlatformEnv, not a copy.
        return platformEnvMap;
    }

}
