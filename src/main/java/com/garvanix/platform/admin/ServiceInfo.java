/*
 * Expected service inside a bundle: the implementation class to find, the interface it should be
 * registered under, and an optional target filter. The check uses the class name both as the tree
 * node id and for the lookup.
 */
package com.garvanix.platform.admin;

public class ServiceInfo {
    String classname;
    String interfaceName;
    String target;
    String failedCause = null;

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getFailedCause() {
        return failedCause;
    }

    public void setFailedCause(String failedCause) {
        this.failedCause = failedCause;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }


}
