package com.garvanix.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the platform's log service: hands on to java.util.logging, under the name of
 * ILog.
 */
public class JulLog implements ILog {
    private final Logger logger = Logger.getLogger(ILog.class.getName());

    @Override
    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
