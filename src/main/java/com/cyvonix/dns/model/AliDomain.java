/*
 * Mutable holder for one registered domain's name, expiry time and status, filled by
 * DnsClientUtils.getDomains from the domain list query.
 */
package com.cyvonix.dns.model;

import java.util.Date;

public class AliDomain {

    private String domain;

    private Date endTime;

    /**
     * Numeric code parsed from the API's status string.
     */
    private Integer status;

    public String getDomain() {
        return domain;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public void setEndTime(final Date endTime) {
        this.endTime = endTime;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

}
