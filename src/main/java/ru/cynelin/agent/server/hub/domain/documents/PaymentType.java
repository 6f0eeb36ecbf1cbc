/*
 * Two payment kinds, cash and cashless, with no behaviour attached.
 */
package ru.cynelin.agent.server.hub.domain.documents;

public enum PaymentType {
    CASH, CASHLESS;
}
