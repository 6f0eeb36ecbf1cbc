/*
 * Holds the counter values carried by a counters request; every field is set once in the
 * constructor, which also derives the receipts total.
 */
package ru.cynelin.agent.server.hub.domain.counters;

import ru.cynelin.agent.server.domain.BaseRequestData;

public class CountersRequestData implements BaseRequestData {

    private long cash;
    private long cashless;
    private long receipts;
    private long balance;
    /**
     * Boxed, so unlike the primitive counters it may be null.
     */
    private Long unsentOfdDocumentsCount;
    private ShiftStatus shiftStatus;

    public CountersRequestData(long cash, long cashless, long balance, Long unsentOfdDocumentsCount, ShiftStatus shiftStatus) {
        this.cash = cash;
        this.cashless = cashless;
        // Receipts is the sum of cash and cashless, e.g. 1500 and 2500 give 4000.
        this.receipts = cash + cashless;
        this.balance = balance;
        this.unsentOfdDocumentsCount = unsentOfdDocumentsCount;
        this.shiftStatus = shiftStatus;
    }
}
