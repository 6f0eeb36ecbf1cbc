/*
 * Mutable result of one service query, holding the run state and the start mode. The defaults
 * NOT_INSTALLED and UNKNOWN stay in place for any value the query could not supply, including when
 * the command fails.
 */
package ru.cynelin.agent.server.comproxy;

import java.util.StringJoiner;

public class ComProxyState {

    private ServiceState serviceState = ServiceState.NOT_INSTALLED;
    private ServiceStartMode serviceStartMode = ServiceStartMode.UNKNOWN;

    public ServiceState getServiceState() {
        return serviceState;
    }

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    public ServiceStartMode getServiceStartMode() {
        return serviceStartMode;
    }

    public void setServiceStartMode(ServiceStartMode serviceStartMode) {
        this.serviceStartMode = serviceStartMode;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ComProxyState.class.getSimpleName() + "[", "]")
                .add("serviceState=" + serviceState)
                .add("serviceStartMode=" + serviceStartMode)
                .toString();
    }
}
