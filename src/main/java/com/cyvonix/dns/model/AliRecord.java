/*
 * Mutable holder for one DNS record, filled field by field from the SDK's record responses in
 * DnsClientUtils.getRecords and getRecord.
 */
package com.cyvonix.dns.model;

public class AliRecord {

    /**
     * Identifier that getRecord, updateRecord, deleteRecord and setStatus take to address this
     * record.
     */
    private String recordId;

    private String domain;

    private String type;
    private String rR;
    private String line;
    private String value;
    /**
     * Copied from the response as is; only the MX add and update overloads in DnsClientUtils send
     * a priority.
     */
    private Long priority;

    /**
     * Copied from the response; DnsClientUtils always requests 600 when adding or updating.
     */
    private Long tTL;

    /**
     * True for an "Enable" status and false for "Disable" (case ignored); null for a blank or any
     * other value.
     */
    private Boolean status;

    private Boolean locked;

    public String getRecordId() {
        return recordId;
    }

    public String getDomain() {
        return domain;
    }

    public String getType() {
        return type;
    }

    public String getRR() {
        return rR;
    }

    public String getLine() {
        return line;
    }

    public String getValue() {
        return value;
    }

    public Long getPriority() {
        return priority;
    }

    public Long getTTL() {
        return tTL;
    }

    public Boolean getStatus() {
        return status;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setRecordId(final String recordId) {
        this.recordId = recordId;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setRR(final String rR) {
        this.rR = rR;
    }

    public void setLine(final String line) {
        this.line = line;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setPriority(final Long priority) {
        this.priority = priority;
    }

    public void setTTL(final Long tTL) {
        this.tTL = tTL;
    }

    public void setStatus(final Boolean status) {
        this.status = status;
    }

    public void setLocked(final Boolean locked) {
        this.locked = locked;
    }
}
