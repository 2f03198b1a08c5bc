/*
 * Root of an expected framework description: the list of bundles that a status check compares
 * against the running framework, mapped to XML as flat bundleInfo children.
 */
package com.garvanix.platform.admin;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.List;

public class FrameworkInfo {
    List<BundleInfo> bundleInfos = new ArrayList<BundleInfo>();

    @XMLMapping(collectionStyle = CollectionStyleType.FLAT, childTag = "bundleInfo")
    public List<BundleInfo> getBundleInfos() {
        return bundleInfos;
    }

    public void setBundleInfos(List<BundleInfo> bundleInfos) {
        this.bundleInfos = bundleInfos;
    }


}
