/*
 * Plain holder for a shift's cash and cashless purchase and return sums, the end cash amount, an
 * unsent-document count and whether the shift is open. It does no arithmetic between the fields,
 * so callers fill and read each one themselves.
 */
package ru.cynelin.agent.common;

public class LiteShiftCounters {

    private long sumCashPurchase;
    private long sumCashlessPurchase;
    private long sumCashReturn;
    private long sumCashlessReturn;
    /**
     * Read and written through getSumCashEnd and setSumCashEnd; no accessor uses the field's own
     * name.
     */
    private long cashAmount;
    /**
     * Boxed, unlike the sums, so it stays null until set and getUnsentOfdDocumentsCount then
     * returns null.
     */
    private Long unsentOfdDocumentsCount;
    private boolean shiftOpen;

    public long getSumCashPurchase() {
        return sumCashPurchase;
    }

    public void setSumCashPurchase(long sumCashPurchase) {
        this.sumCashPurchase = sumCashPurchase;
    }

    public long getSumCashlessPurchase() {
        return sumCashlessPurchase;
    }

    public void setSumCashlessPurchase(long sumCashlessPurchase) {
        this.sumCashlessPurchase = sumCashlessPurchase;
    }

    public long getSumCashReturn() {
        return sumCashReturn;
    }

    public void setSumCashReturn(long sumCashReturn) {
        this.sumCashReturn = sumCashReturn;
    }

    public long getSumCashlessReturn() {
        return sumCashlessReturn;
    }

    public void setSumCashlessReturn(long sumCashlessReturn) {
        this.sumCashlessReturn = sumCashlessReturn;
    }

    public long getSumCashEnd() {
        return cashAmount;
    }

    public void setSumCashEnd(long cashAmount) {
        this.cashAmount = cashAmount;
    }

    public Long getUnsentOfdDocumentsCount() {
        return unsentOfdDocumentsCount;
    }

    public void setUnsentOfdDocumentsCount(Long unsentOfdDocumentsCount) {
        this.unsentOfdDocumentsCount = unsentOfdDocumentsCount;
    }

    public boolean isShiftOpen() {
        return shiftOpen;
    }

    public void setShiftOpen(boolean shiftOpen) {
        this.shiftOpen = shiftOpen;
    }
}
