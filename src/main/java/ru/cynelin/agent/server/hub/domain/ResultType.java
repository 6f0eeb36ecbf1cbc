/*
 * Ways a loyalty discount is expressed, used as CustomerLoyalData's discount type.
 */
package ru.cynelin.agent.server.hub.domain;

public enum ResultType {
    PERCENT,
    SUM,
    FIXSUM;
}
