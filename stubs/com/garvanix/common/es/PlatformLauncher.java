package com.garvanix.common.es;

import com.garvanix.platform.admin.FrameworkElementStatusNode;
import com.garvanix.platform.admin.FrameworkElementStatusNodePrinter;
import com.garvanix.platform.admin.FrameworkInfo;
import com.garvanix.platform.admin.impl.PlatformStatusService;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/**
 * Plays the platform's launcher: starts the framework with the given bundles, activates
 * PlatformStatusService on it and prints the status tree against an expected-state file.
 * Arguments: the conf folder, the expected-state file (java.beans.XMLEncoder format), then bundle
 * jars.
 */
public class PlatformLauncher {

    public static void main(String[] args) throws Exception {
        Framework framework = EasyServiceHost.startFramework();
        try {
            BundleContext context = framework.getBundleContext();
            for (int i = 2; i < args.length; i++) {
                Bundle bundle = context.installBundle(new File(args[i]).toURI().toString());
                try {
                    bundle.start();
                } catch (BundleException e) {
                    // Left installed, so the check reports its state.
                    System.err.println("cannot start " + args[i] + ": " + e.getMessage());
                }
            }
            PlatformStatusService service = EasyServiceHost.activate(PlatformStatusService.class, context, args[0]);
            XMLDecoder decoder = new XMLDecoder(new FileInputStream(args[1]), null, null, PlatformLauncher.class.getClassLoader());
            FrameworkElementStatusNode root = service.checkFrameworkStatus((FrameworkInfo) decoder.readObject());
            decoder.close();
            System.out.print(root == null ? "nothing to check\n" : FrameworkElementStatusNodePrinter.print(root));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
