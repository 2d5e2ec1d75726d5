/*
 * Wraps Alibaba Cloud SDK requests for domains and DNS: building a client, listing registered
 * domains, reading an instance with its bound domains, binding and unbinding domains, and listing,
 * reading, adding, updating, deleting and enabling or disabling records. Each method builds a
 * request, copies in the shared timeouts, sends it through the given IAcsClient and maps the
 * response into AliDomain, AliRecord or Instance. List methods page 100 at a time, resending one
 * request object with the next page number. Shorter overloads fill in the instance id from
 * DnsConfiguration or the type "A", and @SneakyThrows lets checked SDK exceptions pass through
 * undeclared.
 */
package com.cyvonix.web.util;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.alidns.model.v20150109.AddDomainRecordRequest;
import com.aliyuncs.alidns.model.v20150109.AddDomainRecordResponse;
import com.aliyuncs.alidns.model.v20150109.BindInstanceDomainsRequest;
import com.aliyuncs.alidns.model.v20150109.BindInstanceDomainsResponse;
import com.aliyuncs.alidns.model.v20150109.DeleteDomainRecordRequest;
import com.aliyuncs.alidns.model.v20150109.DescribeDnsProductInstanceRequest;
import com.aliyuncs.alidns.model.v20150109.DescribeDnsProductInstanceResponse;
import com.aliyuncs.alidns.model.v20150109.DescribeDomainRecordInfoRequest;
import com.aliyuncs.alidns.model.v20150109.DescribeDomainRecordInfoResponse;
import com.aliyuncs.alidns.model.v20150109.DescribeDomainRecordsRequest;
import com.aliyuncs.alidns.model.v20150109.DescribeDomainRecordsResponse;
import com.aliyuncs.alidns.model.v20150109.DescribeInstanceDomainsRequest;
import com.aliyuncs.alidns.model.v20150109.DescribeInstanceDomainsResponse;
import com.aliyuncs.alidns.model.v20150109.SetDomainRecordStatusRequest;
import com.aliyuncs.alidns.model.v20150109.SetDomainRecordStatusResponse;
import com.aliyuncs.alidns.model.v20150109.UnbindInstanceDomainsRequest;
import com.aliyuncs.alidns.model.v20150109.UnbindInstanceDomainsResponse;
import com.aliyuncs.alidns.model.v20150109.UpdateDomainRecordRequest;
import com.aliyuncs.domain.model.v20180129.QueryDomainListRequest;
import com.aliyuncs.domain.model.v20180129.QueryDomainListResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.cyvonix.dns.DnsConfiguration;
import com.cyvonix.dns.model.AliDomain;
import com.cyvonix.dns.model.AliRecord;
import com.cyvonix.dns.model.Instance;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * Has only static members; abstract keeps it from being instantiated directly.
 */
public abstract class DnsClientUtils {

    /**
     * Public and not final, so reassigning either one changes the timeouts of every request built
     * afterwards; each method copies them into the request's sys connect and read timeouts.
     */
    public static int CONNECT_TIMEOUT = 10000, READ_TIMEOUT = 20000;

    public static IAcsClient getAcsClient(
            String regionId,
            String accessKey,
            String secretKey
    ) {
        // Creates a new profile and client on every call, and nothing here caches them, so callers
        // pass the returned client into the other methods.
        IClientProfile profile = DefaultProfile.getProfile(regionId, accessKey, secretKey);
        return new DefaultAcsClient(profile);
    }

    /**
     * Reads DnsConfiguration at call time, so credentials set or configured later are picked up;
     * any unset value is passed on as null.
     */
    public static IAcsClient getAcsClient() {
        return getAcsClient(DnsConfiguration.getRegionId(),
                DnsConfiguration.getAccessKey(),
                DnsConfiguration.getSecretKey());
    }

    /**
     * Lists every domain registered to the account, one AliDomain per entry, 100 per page starting
     * at page 1.
     */
    @SneakyThrows
    public static List<AliDomain> getDomains(IAcsClient acsClient) {
        QueryDomainListRequest request = new QueryDomainListRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setPageSize(100);
        request.setPageNum(1);

        List<AliDomain> aliDomains = new ArrayList<>();
        QueryDomainListResponse response;
        // Fetch page by page until the last page has been read
        do {
            // At least one request is always sent, and the loop continues while the current page
            // is below the total. If the API reports 3 total pages, pages 1, 2 and 3 are fetched,
            // and the loop stops when current page 3 is not below 3.
            response = acsClient.getAcsResponse(request);
            for (QueryDomainListResponse.Domain domain : response.getData()) {
                AliDomain aliDomain = new AliDomain();
                aliDomain.setDomain(domain.getDomainName());
                // The expiration value is read as epoch milliseconds by the Date constructor.
                aliDomain.setEndTime(new Date(domain.getExpirationDateLong()));
                // parseInt throws NumberFormatException on a non-numeric status, which aborts the
                // whole listing and discards the pages already read.
                aliDomain.setStatus(Integer.parseInt(domain.getDomainStatus()));

                aliDomains.add(aliDomain);
            }

            // The next page comes from the page the server reports, not from a local counter, so
            // the request stays in step with the response.
            request.setPageNum(response.getCurrentPageNum() + 1);
        } while (response.getCurrentPageNum() < response.getTotalPageNum());
        return aliDomains;
    }

    /**
     * Returns the domains bound to one instance, paging with the same page number versus total
     * pages test as the public getDomains. The LinkedHashSet keeps first-seen order and stores a
     * name repeated across pages only once.
     */
    @SneakyThrows
    private static Set<String> getDomains(IAcsClient acsClient, String instanceId) {
        DescribeInstanceDomainsRequest request = new DescribeInstanceDomainsRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setInstanceId(instanceId);
        request.setPageSize(100L);

        request.setPageNumber(1L);

        Set<String> domains = new LinkedHashSet<>();
        DescribeInstanceDomainsResponse response;
        do {
            response = acsClient.getAcsResponse(request);
            for (DescribeInstanceDomainsResponse.InstanceDomain domain : response.getInstanceDomains()) {
                domains.add(domain.getDomainName());
            }

            request.setPageNumber(response.getPageNumber() + 1L);
        } while (response.getPageNumber() < response.getTotalPages());
        return domains;
    }

    /**
     * Sends a describe call for the quota and end time, then runs the paged bound-domain listing.
     * A failure in either propagates, and no Instance is returned.
     */
    @SneakyThrows
    public static Instance getInstance(
            IAcsClient acsClient,
            String instanceId
    ) {
        DescribeDnsProductInstanceRequest request = new DescribeDnsProductInstanceRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setInstanceId(instanceId);

        DescribeDnsProductInstanceResponse response = acsClient.getAcsResponse(request);

        Instance instance = new Instance();
        instance.setMaxCount(response.getBindDomainCount());
        // The end timestamp is read as epoch milliseconds.
        instance.setEndTime(new Date(response.getEndTimestamp()));
        instance.setDomains(getDomains(acsClient, instanceId));
        return instance;
    }

    /**
     * Uses the instance id from DnsConfiguration, which may fall back to the dns.instanceId
     * property.
     */
    public static Instance getInstance(IAcsClient acsClient) {
        return getInstance(acsClient, DnsConfiguration.getInstanceId());
    }

    /**
     * Sends all names in one request and returns the number that failed, so 0 means every domain
     * was bound; a rejected request raises an exception instead.
     */
    @SneakyThrows
    public static int bindDomains(
            IAcsClient acsClient,
            String instanceId,
            String[] domainNames
    ) {
        BindInstanceDomainsRequest request = new BindInstanceDomainsRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setInstanceId(instanceId);
        // Joins the names with commas; for example, {"a.com", "b.com"} becomes "a.com,b.com".
        request.setDomainNames(StringUtils.arrayToCommaDelimitedString(domainNames));

        BindInstanceDomainsResponse response = acsClient.getAcsResponse(request);
        return response.getFailedCount();
    }

    public static int bindDomains(IAcsClient acsClient, String[] domainNames) {
        return bindDomains(acsClient, DnsConfiguration.getInstanceId(), domainNames);
    }

    /**
     * Mirrors bindDomains: one request for all names, returning the count that failed to unbind.
     */
    @SneakyThrows
    public static int unbindDomains(
            IAcsClient acsClient,
            String instanceId,
            String[] domainNames
    ) {
        UnbindInstanceDomainsRequest request = new UnbindInstanceDomainsRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setInstanceId(instanceId);
        request.setDomainNames(StringUtils.arrayToCommaDelimitedString(domainNames));

        UnbindInstanceDomainsResponse response = acsClient.getAcsResponse(request);
        return response.getFailedCount();
    }

    /**
     * Uses the instance id from DnsConfiguration.
     */
    public static int unbindDomains(IAcsClient acsClient, String[] domainNames) {
        return unbindDomains(acsClient, DnsConfiguration.getInstanceId(), domainNames);
    }

    /**
     * Lists every record of one domain as AliRecords, 100 per page starting at page 1.
     */
    @SneakyThrows
    public static List<AliRecord> getRecords(IAcsClient acsClient, String domainName) {
        DescribeDomainRecordsRequest request = new DescribeDomainRecordsRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setDomainName(domainName);
        request.setPageSize(100L);

        request.setPageNumber(1L);

        List<AliRecord> aliRecords = new ArrayList<>();
        DescribeDomainRecordsResponse response;
        do {
            response = acsClient.getAcsResponse(request);
            for (DescribeDomainRecordsResponse.Record record : response.getDomainRecords()) {
                AliRecord aliRecord = new AliRecord();
                aliRecord.setRecordId(record.getRecordId());
                aliRecord.setDomain(record.getDomainName());
                aliRecord.setType(record.getType());
                aliRecord.setRR(record.getRR());
                aliRecord.setLine(record.getLine());
                aliRecord.setValue(record.getValue());
                aliRecord.setPriority(record.getPriority());
                aliRecord.setTTL(record.getTTL());
                // Maps "Enable" to true and "Disable" to false, ignoring case; a blank or other
                // value leaves the status null. getRecord repeats this mapping, so change both
                // together.
                if (StringUtils.hasText(record.getStatus())) {
                    if ("Enable".equalsIgnoreCase(record.getStatus())) {
                        aliRecord.setStatus(true);
                    } else if ("Disable".equalsIgnoreCase(record.getStatus())) {
                        aliRecord.setStatus(false);
                    }
                }
                aliRecord.setLocked(record.getLocked());

                aliRecords.add(aliRecord);
            }

            request.setPageNumber(response.getPageNumber() + 1L);
        } while (response.getPageNumber() * response.getPageSize() < response.getTotalCount());
        return aliRecords;
    }

    /**
     * Reads one record by id with a single request; the response fields map the same way as in
     * getRecords.
     */
    @SneakyThrows
    public static AliRecord getRecord(
            IAcsClient acsClient,
            String recordId
    ) {
        DescribeDomainRecordInfoRequest request = new DescribeDomainRecordInfoRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setRecordId(recordId);

        DescribeDomainRecordInfoResponse response = acsClient.getAcsResponse(request);
        AliRecord aliRecord = new AliRecord();
        aliRecord.setRecordId(response.getRecordId());
        aliRecord.setDomain(response.getDomainName());
        aliRecord.setType(response.getType());
        aliRecord.setRR(response.getRR());
        aliRecord.setLine(response.getLine());
        aliRecord.setValue(response.getValue());
        aliRecord.setPriority(response.getPriority());
        aliRecord.setTTL(response.getTTL());
        if (StringUtils.hasText(response.getStatus())) {
            if ("Enable".equalsIgnoreCase(response.getStatus())) {
                aliRecord.setStatus(true);
            } else if ("Disable".equalsIgnoreCase(response.getStatus())) {
                aliRecord.setStatus(false);
            }
        }
        aliRecord.setLocked(response.getLocked());
        return aliRecord;
    }

    // Adds an MX record with the given priority
    @SneakyThrows
    public static String addRecord(
            IAcsClient acsClient,
            String domain,
            String rR,
            String line,
            String value,
            Long priority
    ) {
        AddDomainRecordRequest request = new AddDomainRecordRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setDomainName(domain);
        request.setType("MX");
        request.setRR(rR);
        // A null, empty or whitespace line falls back to "default"; the same rule holds in every
        // add and update.
        if (StringUtils.hasText(line)) {
            request.setLine(line);
        } else {
            request.setLine("default");
        }
        request.setValue(value);
        request.setPriority(priority);
        // The TTL is fixed at 600 for every add and update, with no parameter to change it.
        request.setTTL(600L);

        AddDomainRecordResponse response = acsClient.getAcsResponse(request);
        // Returns the new record's id, the key that getRecord, updateRecord, deleteRecord and
        // setStatus take.
        return response.getRecordId();
    }

    /**
     * Adds a record of any type with no priority. It differs from the MX overload only in the last
     * parameter's type (String versus Long), so a literal null there needs a cast to compile.
     */
    @SneakyThrows
    public static String addRecord(
            IAcsClient acsClient,
            String domain,
            String type,
            String rR,
            String line,
            String value
    ) {
        AddDomainRecordRequest request = new AddDomainRecordRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setDomainName(domain);
        request.setType(type);
        request.setRR(rR);
        if (StringUtils.hasText(line)) {
            request.setLine(line);
        } else {
            request.setLine("default");
        }
        request.setValue(value);
        request.setTTL(600L);

        AddDomainRecordResponse response = acsClient.getAcsResponse(request);
        return response.getRecordId();
    }

    /**
     * Delegates with the type "A".
     */
    public static String addRecord(
            IAcsClient acsClient,
            String domain,
            String rR,
            String line,
            String value
    ) {
        return addRecord(acsClient, domain, "A", rR, line, value);
    }

    // Updates an MX record with the given priority
    @SneakyThrows
    public static void updateRecord(
            IAcsClient acsClient,
            String recordId,
            String rR,
            String line,
            String value,
            Long priority
    ) {
        // Sends the type MX along with RR, line, value and priority. The record is addressed only
        // by id, and every call also resets the TTL to 600.
        UpdateDomainRecordRequest request = new UpdateDomainRecordRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setRecordId(recordId);
        request.setType("MX");
        request.setRR(rR);
        if (StringUtils.hasText(line)) {
            request.setLine(line);
        } else {
            request.setLine("default");
        }
        request.setValue(value);
        request.setPriority(priority);
        request.setTTL(600L);

        // The response is discarded, so failures show only as exceptions.
        acsClient.getAcsResponse(request);
    }

    /**
     * Works like the MX update but with the type given and no priority sent; a literal null last
     * argument has the same String versus Long overload ambiguity.
     */
    @SneakyThrows
    public static void updateRecord(
            IAcsClient acsClient,
            String recordId,
            String type,
            String rR,
            String line,
            String value
    ) {
        UpdateDomainRecordRequest request = new UpdateDomainRecordRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setRecordId(recordId);
        request.setType(type);
        request.setRR(rR);
        if (StringUtils.hasText(line)) {
            request.setLine(line);
        } else {
            request.setLine("default");
        }
        request.setValue(value);
        request.setTTL(600L);

        acsClient.getAcsResponse(request);
    }

    public static void updateRecord(
            IAcsClient acsClient,
            String recordId,
            String rR,
            String line,
            String value
    ) {
        // Delegates with the type "A".
        updateRecord(acsClient, recordId, "A", rR, line, value);
    }

    /**
     * Deletes by id with one request; the response is discarded, so success is only the absence of
     * an exception.
     */
    @SneakyThrows
    public static void deleteRecord(IAcsClient acsClient, String recordId) {
        DeleteDomainRecordRequest request = new DeleteDomainRecordRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setRecordId(recordId);

        acsClient.getAcsResponse(request);
    }

    /**
     * Sends "Enable" or "Disable", the strings getRecords and getRecord map back to true and
     * false, and returns the status string the server reports.
     */
    @SneakyThrows
    public static String setStatus(IAcsClient acsClient, String recordId, boolean status) {
        SetDomainRecordStatusRequest request = new SetDomainRecordStatusRequest();
        request.setSysConnectTimeout(CONNECT_TIMEOUT);
        request.setSysReadTimeout(READ_TIMEOUT);
        request.setRecordId(recordId);
        request.setStatus(status ? "Enable" : "Disable");

        SetDomainRecordStatusResponse response = acsClient.getAcsResponse(request);
        return response.getStatus();
    }
}
