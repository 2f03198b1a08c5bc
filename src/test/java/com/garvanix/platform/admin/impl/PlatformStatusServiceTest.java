/*
 * Tests PlatformStatusService against a real OSGi framework that is started fresh for each test,
 * with a temporary conf folder that holds an empty BUILD_PROPERTIES. Test bundles are built in
 * memory as jars, each with a manifest and an optional component descriptor. Each test installs
 * its bundles and registers its services first, then activates the service through
 * EasyServiceHost, which injects the manager, log and conf services. The tests cover the env read
 * from BUILD_PROPERTIES, the index of components by interface, the bundle state query, and the
 * status tree that checkFrameworkStatus builds from an expected FrameworkInfo.
 */
package com.garvanix.platform.admin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.es.EasyServiceHost;
import com.garvanix.common.log.ILog;
import com.garvanix.platform.admin.BundleInfo;
import com.garvanix.platform.admin.ComponentInfo;
import com.garvanix.platform.admin.FrameworkElementStatusNode;
import com.garvanix.platform.admin.FrameworkElementStatusNode.NodeStatus;
import com.garvanix.platform.admin.FrameworkInfo;
import com.garvanix.platform.admin.ServiceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class PlatformStatusServiceTest {
    /**
     * Gives each test its own conf root, which is removed after the test.
     */
    @Rule
    public TemporaryFolder conf = new TemporaryFolder();
    private Framework framework;
    private BundleContext context;

    @Before
    public void startFramework() throws Exception {
        // Each framework gets new temporary storage, so no bundle from an earlier test is present.
        framework = EasyServiceHost.startFramework();
        context = framework.getBundleContext();
        // Starts empty so activation finds the file; single tests overwrite it or delete it.
        conf.newFile("BUILD_PROPERTIES");
    }

    @After
    public void stopFramework() throws Exception {
        framework.stop();
        // Waits at most 10 seconds, so the next test's framework starts only once this one is down
        // or the wait has timed out.
        framework.waitForStop(10000);
    }

    private PlatformStatusService activate() throws Exception {
        // Each call builds a new service instance and runs its activate, so it reads the files,
        // bundles and registrations as they stand at that moment.
        return EasyServiceHost.activate(PlatformStatusService.class, context, conf.getRoot().getPath());
    }

    /**
     * Installs a bundle built here; a descriptor makes it an easy-service bundle. Without a
     * symbolic name it is a legacy bundle, whose getSymbolicName is null.
     */
    private Bundle install(String symbolicName, String descriptor) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (symbolicName != null) {
            attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
            attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header has to be in the manifest before the JarOutputStream is built, because that
        // constructor writes the manifest at once.
        if (descriptor != null) {
            // EasyServiceManager treats only bundles with this header as easy-service bundles and
            // reads its components from the named entry.
            attributes.putValue("Service-Component", "OSGI-INF/components.xml");
        }
        JarOutputStream jar = new JarOutputStream(bytes, manifest);
        if (descriptor != null) {
            jar.putNextEntry(new JarEntry("OSGI-INF/components.xml"));
            jar.write(descriptor.getBytes("UTF-8"));
        }
        jar.close();
        // The name doubles as the install location, so the names in one test must differ; a null
        // name gives the location "null".
        return context.installBundle(String.valueOf(symbolicName), new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void envComesFromBuildPropertiesThenEnvironmentVariables() throws Exception {
        // Takes whichever variable name the map yields first, so that the file can hold the same
        // key as the environment.
        String variable = System.getenv().keySet().iterator().next();
        // Written as UTF-8 with a non-ASCII value, which the assertion below expects to come back
        // intact.
        Files.write(new File(conf.getRoot(), "BUILD_PROPERTIES").toPath(),
                ("APP_FULL_VER=平台_1.0\n" + variable + "=from-file\n").getBytes("UTF-8"));

        PlatformStatusService service = activate();

        assertEquals("平台_1.0", service.getPlatformEnv("APP_FULL_VER"));
        // The environment's value replaces "from-file" for the same key, so environment variables
        // are applied after the file.
        assertEquals(System.getenv(variable), service.getPlatformEnvMap().get(variable));
    }

    @Test
    public void missingBuildPropertiesIsLoggedAndLeavesEnvEmpty() throws Exception {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // JulLog logs through the java.util.logging logger named after ILog, so this handler sees
        // each error the service logs.
        Logger.getLogger(ILog.class.getName()).addHandler(handler);
        // With the file gone, reading it fails during activation.
        new File(conf.getRoot(), "BUILD_PROPERTIES").delete();
        try {
            PlatformStatusService service = activate();
            // Activation does not throw; it logs exactly one record, which carries the
            // FileNotFoundException.
            assertEquals(1, records.size());
            assertTrue(records.get(0).getThrown() instanceof FileNotFoundException);
            assertTrue(service.getPlatformEnvMap().isEmpty());
        } finally {
            // The logger is shared across the JVM, so the handler is removed even if an assertion
            // fails.
            Logger.getLogger(ILog.class.getName()).removeHandler(handler);
        }
    }

    @Test
    public void indexesComponentsOfEasyServiceBundlesByInterface() throws Exception {
        // A descriptor without a namespace whose one component provides two interfaces.
        install("a", "<components><component name='a'><implementation class='a.Comp'/>"
                + "<service><provide interface='java.lang.Runnable'/><provide interface='java.util.concurrent.Callable'/></service>"
                + "</component></components>");
        // The same shape under the scr namespace; the manager matches element local names, so both
        // forms are read.
        install("b", "<scr:component xmlns:scr='http://www.osgi.org/xmlns/scr/v1.1.0' name='b'><implementation class='b.Comp'/>"
                + "<service><provide interface='java.lang.Runnable'/></service></scr:component>");
        // No descriptor and no Service-Component header, so this bundle is not indexed.
        install("plain", null);

        PlatformStatusService service = activate();

        List<ComponentInfo> runnables = service.getBundleAndComponentConfigsOfService("java.lang.Runnable");
        // The two Runnable providers are expected in install order, bundle a first.
        assertEquals(2, runnables.size());
        assertEquals("a", runnables.get(0).getBundle().getSymbolicName());
        assertEquals("a.Comp", runnables.get(0).getClassName());
        // The component config is named after the implementation class, not after the component's
        // name attribute.
        assertEquals("a.Comp", runnables.get(0).getComponentConfig().getName());
        assertEquals("b", runnables.get(1).getBundle().getSymbolicName());
        assertEquals("b.Comp", runnables.get(1).getClassName());
        assertEquals(1, service.getBundleAndComponentConfigsOfService("java.util.concurrent.Callable").size());
        // An interface that no component provides gives null, not an empty list.
        assertNull(service.getBundleAndComponentConfigsOfService("java.util.List"));
    }

    @Test
    public void queryGivesTheStateOfABundleOrZero() throws Exception {
        // A bundle with no imports resolves, so start takes it to ACTIVE.
        install("started", null).start();
        install("installed", null);
        // A legacy bundle with a null symbolic name, which query has to get past without failing.
        install(null, null);

        PlatformStatusService service = activate();

        assertEquals(Bundle.ACTIVE, service.query("started"));
        assertEquals(Bundle.INSTALLED, service.query("installed"));
        // No bundle matches, so query gives 0; every Bundle state constant is nonzero, so 0 cannot
        // be mistaken for a state.
        assertEquals(0, service.query("absent"));
    }

    private static BundleInfo bundleInfo(String symbolicName, ServiceInfo... serviceInfos) {
        BundleInfo bundleInfo = new BundleInfo();
        bundleInfo.setSymbolicName(symbolicName);
        bundleInfo.getServiceInfos().addAll(Arrays.asList(serviceInfos));
        return bundleInfo;
    }

    private static ServiceInfo serviceInfo(String classname, String interfaceName, String target) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.setClassname(classname);
        serviceInfo.setInterfaceName(interfaceName);
        serviceInfo.setTarget(target);
        return serviceInfo;
    }

    /**
     * Checks one expected bundle and gives the children of its node.
     */
    private Map<String, FrameworkElementStatusNode> check(BundleInfo bundleInfo) throws Exception {
        FrameworkInfo expected = new FrameworkInfo();
        expected.getBundleInfos().add(bundleInfo);
        // The root's children are keyed by bundle symbolic name, and a bundle's children by
        // service class name.
        return activate().checkFrameworkStatus(expected).getChildren().get(bundleInfo.getSymbolicName()).getChildren();
    }

    @Test
    public void checkGivesNullWithoutExpectedBundles() throws Exception {
        PlatformStatusService service = activate();

        // Both a null FrameworkInfo and one with no bundle infos give null rather than an empty
        // tree.
        assertNull(service.checkFrameworkStatus(null));
        assertNull(service.checkFrameworkStatus(new FrameworkInfo()));
    }

    @Test
    public void checkComparesTheStateOfEachExpectedBundle() throws Exception {
        install("installed", null);
        install(null, null);
        FrameworkInfo expected = new FrameworkInfo();
        // The system bundle is ACTIVE once the framework has started, "installed" was never
        // started, and "absent" was never installed.
        expected.getBundleInfos().addAll(Arrays.asList(bundleInfo(framework.getSymbolicName()), bundleInfo("installed"), bundleInfo("absent")));

        Map<String, FrameworkElementStatusNode> bundles = activate().checkFrameworkStatus(expected).getChildren();

        assertEquals(NodeStatus.normal, bundles.get(framework.getSymbolicName()).getStatus());
        assertEquals(NodeStatus.abnormal, bundles.get("installed").getStatus());
        // The detail holds the numeric state; Bundle.INSTALLED is 2, so it reads "state is 2".
        assertEquals("state is " + Bundle.INSTALLED, bundles.get("installed").getNodeDetail());
        assertEquals(NodeStatus.notFound, bundles.get("absent").getStatus());
    }

    @Test
    public void checkLoadsAPlainServiceClassAndLooksUpItsRegistration() throws Exception {
        // Started so that it resolves, since the manager gives no class loader to an unresolved
        // bundle. The service classes are loaded through its loader, which sees JDK classes but
        // not no.Such.
        install("plain", null).start();
        // Both services are registered with no properties, so the (name=main) filter on the Thread
        // entry matches nothing.
        context.registerService(List.class.getName(), new ArrayList<Object>(), null);
        context.registerService(Runnable.class.getName(), new Thread(), null);

        Map<String, FrameworkElementStatusNode> services = check(bundleInfo("plain",
                serviceInfo("no.Such", "java.lang.Runnable", null),
                serviceInfo("java.lang.Thread", "java.lang.Runnable", "(name=main)"),
                serviceInfo("java.util.ArrayList", "java.util.List", null)));

        assertEquals(NodeStatus.notFound, services.get("no.Such").getStatus());
        // A class the bundle cannot load gives notFound, and the detail names the bundle.
        assertEquals("bundle plain cannot find class no.Such", services.get("no.Such").getStatusDetail());
        assertEquals(NodeStatus.abnormal, services.get("java.lang.Thread").getStatus());
        // The class loads, but no registration of the interface matches the target, which gives
        // abnormal with this exact detail.
        assertEquals("class java.lang.Thread has not be register to be service of interface java.lang.Runnable with target (name=main)",
                services.get("java.lang.Thread").getStatusDetail());
        // A loaded class with a matching registration leaves the status unset rather than normal.
        assertNull(services.get("java.util.ArrayList").getStatus());
    }

    @Test
    public void checkExploresTheReferencesOfAnUnavailableComponent() throws Exception {
        // JDK classes stand for the implementations, since every bundle loads them.
        install("components", "<components>"
                + "<component name='thread'><implementation class='java.lang.Thread'/>"
                + "<service><provide interface='java.lang.Runnable'/></service></component>"
                + "<component name='task'><implementation class='java.util.concurrent.FutureTask'/>"
                + "<service><provide interface='java.util.concurrent.Future'/></service>"
                + "<reference name='runnable' interface='java.lang.Runnable'/>"
                + "<reference name='list' interface='java.util.List'/>"
                + "<reference name='comparator' interface='java.util.Comparator' target='(locale=zh)'/></component>"
                + "<component name='collator'><implementation class='java.text.Collator'/>"
                + "<service><provide interface='java.util.Comparator'/></service></component>"
                + "</components>").start();
        // Satisfies the task's runnable reference.
        context.registerService(Runnable.class.getName(), new Thread(), null);
        Hashtable<String, Object> locale = new Hashtable<String, Object>();
        locale.put("locale", "en");
        // Registered with locale=en, so the task's (locale=zh) filter finds nothing.
        context.registerService(java.util.Comparator.class.getName(), String.CASE_INSENSITIVE_ORDER, locale);

        Map<String, FrameworkElementStatusNode> services = check(bundleInfo("components",
                serviceInfo("java.lang.Thread", "java.lang.Runnable", null),
                serviceInfo("java.util.concurrent.FutureTask", "java.util.concurrent.Future", null)));

        // A Runnable is registered, so the Thread component's service lookup succeeds.
        assertEquals(NodeStatus.normal, services.get("java.lang.Thread").getStatus());
        FrameworkElementStatusNode task = services.get("java.util.concurrent.FutureTask");
        // Nothing registers a Future, so the task is abnormal and its references are explored as
        // children keyed by interface.
        assertEquals(NodeStatus.abnormal, task.getStatus());
        // The registered Runnable satisfies this reference.
        assertEquals(NodeStatus.normal, task.getChildren().get("java.lang.Runnable").getStatus());
        // Nothing registers a List and no component of the bundle provides one, so this reference
        // is notFound.
        assertEquals(NodeStatus.notFound, task.getChildren().get("java.util.List").getStatus());
        FrameworkElementStatusNode comparator = task.getChildren().get("java.util.Comparator");
        // A Comparator is registered but does not match the filter, so this reference is abnormal.
        // The bundle's component that provides Comparator appears beneath it, keyed by its class,
        // and is itself abnormal.
        assertEquals(NodeStatus.abnormal, comparator.getStatus());
        assertEquals(NodeStatus.abnormal, comparator.getChildren().get("java.text.Collator").getStatus());
    }

    @Test
    public void checkStopsAtAComponentAlreadyExploredAboveIt() throws Exception {
        // The two components reference each other's services: task needs a Callable, which caller
        // provides, and caller needs a Future, which task provides.
        install("cycle", "<components>"
                + "<component name='task'><implementation class='java.util.concurrent.FutureTask'/>"
                + "<service><provide interface='java.util.concurrent.Future'/></service>"
                + "<reference name='callable' interface='java.util.concurrent.Callable'/></component>"
                + "<component name='caller'><implementation class='java.lang.Object'/>"
                + "<service><provide interface='java.util.concurrent.Callable'/></service>"
                + "<reference name='future' interface='java.util.concurrent.Future'/></component>"
                + "</components>").start();

        FrameworkElementStatusNode task = check(bundleInfo("cycle",
                serviceInfo("java.util.concurrent.FutureTask", "java.util.concurrent.Future", null))).get("java.util.concurrent.FutureTask");

        // The path runs task, its Callable reference, then caller.
        FrameworkElementStatusNode caller = task.getChildren().get("java.util.concurrent.Callable").getChildren().get("java.lang.Object");
        // Under caller's Future reference the task appears a second time.
        FrameworkElementStatusNode again = caller.getChildren().get("java.util.concurrent.Future").getChildren().get("java.util.concurrent.FutureTask");
        assertEquals(NodeStatus.abnormal, again.getStatus());
        // The repeated task is marked abnormal but gets no children; without this stop the
        // exploration would go round the cycle forever.
        assertTrue(again.getChildren().isEmpty());
    }
}
