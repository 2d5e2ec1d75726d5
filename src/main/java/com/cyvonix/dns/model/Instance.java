/*
 * Mutable holder for a DNS product instance, built by DnsClientUtils.getInstance from two kinds of
 * requests.
 */
package com.cyvonix.dns.model;

import java.util.Date;
import java.util.Set;

public class Instance {

    /**
     * Taken from the instance's bind domain count.
     */
    private Long maxCount;

    private Date endTime;

    /**
     * A LinkedHashSet in API order, with repeated names kept once.
     */
    private Set<String> domains;

    public Long getMaxCount() {
        return maxCount;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Set<String> getDomains() {
        return domains;
    }

    public void setMaxCount(final Long maxCount) {
        this.maxCount = maxCount;
    }

    public void setEndTime(final Date endTime) {
        this.endTime = endTime;
    }

    public void setDomains(final Set<String> domains) {
        this.domains = domains;
    }
}
