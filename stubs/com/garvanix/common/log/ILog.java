package com.garvanix.common.log;

/**
 * Stands in for the platform library's log service.
 */
public interface ILog {
    void error(String message, Throwable t);
}
