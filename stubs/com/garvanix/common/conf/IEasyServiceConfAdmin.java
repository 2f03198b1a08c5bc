package com.garvanix.common.conf;

/**
 * Stands in for the platform library's configuration service.
 */
public interface IEasyServiceConfAdmin {
    /**
     * The folder that holds BUILD_PROPERTIES.
     */
    String getConfRoot();
}
