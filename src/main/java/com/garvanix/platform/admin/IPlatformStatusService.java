/*
 * Queries over the running platform: the components that provide an interface, a check of the
 * framework against an expected description, and platform environment values by name or as a whole
 * map.
 */
package com.garvanix.platform.admin;

import java.util.List;
import java.util.Map;

public interface IPlatformStatusService {

    public List<ComponentInfo> getBundleAndComponentConfigsOfService(String itfName);

    /**
     * 检查当前Framework状态是否符合expected
     *
     * @param expectedFrameworkInfo 当前Framework期望的状态
     * @return expected为null或没有bundle时返回null，否则返回状态树的根节点
     */
    public FrameworkElementStatusNode checkFrameworkStatus(FrameworkInfo expectedFrameworkInfo);

    public String getPlatformEnv(String envName);

    public Map<String, String> getPlatformEnvMap();

}
