package com.garvanix.common.conf;

/**
 * Stands in for the platform's configuration service: answers the conf folder it was given.
 */
public class EasyServiceConfAdmin implements IEasyServiceConfAdmin {
    private final String confRoot;

    public EasyServiceConfAdmin(String confRoot) {
        this.confRoot = confRoot;
    }

    @Override
    public String getConfRoot() {
        return confRoot;
    }
}
