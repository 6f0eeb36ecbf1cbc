/*
 * Base state shared by document types: a local number, creation and commit times, fiscal
 * identifiers, the shift number, and delivery flags for sending to a hub. Subclasses inherit plain
 * getters and setters. The committed state and the printable fiscal line are worked out from these
 * fields rather than stored.
 */
package ru.cynelin.agent.common;

import java.time.ZonedDateTime;

public abstract class DocumentEntity {
    private Long number;
    private ZonedDateTime dateCreate;
    private ZonedDateTime dateCommit;
    private String fiscalDocNum;
    private Long fiscalDocumentNumber;
    private String fiscalDocumentSign;
    private Long spnd;
    private boolean hubSent;
    private int hubTryCount;
    private long numShift;

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", number=" + number + ", dateCreate=" + dateCreate + ", dateCommit=" + dateCommit + ", compositeDocNum=" + fiscalDocNum + "]";
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    /**
     * Committed is judged only by fiscalDocNum being non-null, so setting dateCommit or
     * fiscalDocumentNumber does not change it. Despite the boxed type it never returns null.
     */
    public Boolean getCommitted() {
        return this.fiscalDocNum != null;
    }

    public ZonedDateTime getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(ZonedDateTime dateCreate) {
        this.dateCreate = dateCreate;
    }

    public ZonedDateTime getDateCommit() {
        return dateCommit;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained.
     */
    public DocumentEntity setDateCommit(ZonedDateTime dateCommit) {
        this.dateCommit = dateCommit;
        return this;
    }

    public Long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public void setFiscalDocumentNumber(Long fiscalDocumentNumber) {
        this.fiscalDocumentNumber = fiscalDocumentNumber;
    }

    public String getFiscalDocumentSign() {
        return fiscalDocumentSign;
    }

    public void setFiscalDocumentSign(String fiscalDocumentSign) {
        this.fiscalDocumentSign = fiscalDocumentSign;
    }

    public Long getSpnd() {
        return spnd;
    }

    public void setSpnd(Long spnd) {
        this.spnd = spnd;
    }

    public String getFiscalDocNum() {
        return fiscalDocNum;
    }
    public boolean isHubSent() {
        return hubSent;
    }

    public void setHubSent(boolean hubSent) {
        this.hubSent = hubSent;
    }

    public int getHubTryCount() {
        return hubTryCount;
    }

    public void setHubTryCount(int hubTryCount) {
        this.hubTryCount = hubTryCount;
    }

    /**
     * Needs both fiscalDocumentNumber and fiscalDocumentSign, else returns null. With 42 and "123"
     * it yields "ФД 42 ФП 123", the two parts joined by a non-breaking space (U+00A0).
     */
    public String getPrintableFiscalDocumentSign() {
        return fiscalDocumentNumber != null && fiscalDocumentSign != null ? String.format("ФД %d\u00A0ФП %s", fiscalDocumentNumber, fiscalDocumentSign) : null;
    }

    public long getNumShift() {
        return numShift;
    }

    public void setNumShift(long numShift) {
        this.numShift = numShift;
    }
}
