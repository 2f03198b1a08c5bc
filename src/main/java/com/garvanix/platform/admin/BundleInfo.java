/*
 * Describes one bundle that a framework status check expects: its symbolic name, the OSGi state it
 * should be in and the services it should provide, plus a version and an observed state. The
 * service list maps to XML as flat serviceInfo children.
 */
package com.garvanix.platform.admin;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class BundleInfo {
    /**
     * Negative sentinel, so it can never equal an OSGi bundle state, since those are all positive
     * flag values.
     */
    public static final int NOT_EXIST = -100;
    String symbolicName;
    /**
     * Compared for exact equality with Bundle.getState(), so with this default a RESOLVED bundle
     * is reported abnormal.
     */
    int expectedStatus = Bundle.ACTIVE;
    int realStatus = NOT_EXIST;
    List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
    String version;

    public String getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }

    public int getExpectedStatus() {
        return expectedStatus;
    }

    public void setExpectedStatus(int expectedStatus) {
        this.expectedStatus = expectedStatus;
    }

    @XMLMapping(collectionStyle = CollectionStyleType.FLAT, childTag = "serviceInfo")
    public List<ServiceInfo> getServiceInfos() {
        return serviceInfos;
    }

    public void setServiceInfos(List<ServiceInfo> serviceInfos) {
        this.serviceInfos = serviceInfos;
    }

    public int getRealStatus() {
        return realStatus;
    }

    public void setRealStatus(int realStatus) {
        this.realStatus = realStatus;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
