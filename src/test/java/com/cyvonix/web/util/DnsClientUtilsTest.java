/*
 * Tests each DnsClientUtils job through the Alibaba Cloud SDK against an in-process AlidnsStub on
 * a free loopback port. start() builds one account with two instances, each allowing 300 bindings,
 * and 150 domains. It loads the dns.* properties into a Spring context holding DnsConfiguration,
 * routes both SDK products to the stub and builds one shared client. The stub's state lasts for
 * the whole class, so the tests touch disjoint domains, records or instances and do not depend on
 * run order. The one test that changes DnsConfiguration clears its overrides in a finally block.
 */
package com.cyvonix.web.util;

import alidns.AlidnsStub;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.cyvonix.dns.DnsConfiguration;
import com.cyvonix.dns.model.AliDomain;
import com.cyvonix.dns.model.AliRecord;
import com.cyvonix.dns.model.Instance;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every job of DnsClientUtils through the real SDK, against the API stub in stubs/, with
 * DnsConfiguration registered in a Spring context as a caller of the library does.
 */
class DnsClientUtilsTest {

    /**
     * Base epoch-millisecond value for the instance end times and the domain expirations. Domain i
     * expires at END + i, so each date differs, and the last one can be checked exactly.
     */
    private static final long END = 1924992000000L;

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;
    private static IAcsClient client;

    @BeforeAll
    static void start() throws Exception {
        // Lines in the stub's data-file format; the key pair must match dns.accessKey and
        // dns.secretKey below, or every call fails verification.
        List<String> account = new ArrayList<>(List.of("key test-key test-secret",
                "instance dns-main 300 " + END, "instance dns-other 300 " + END));
        // Domains d000.com to d149.com with status i % 4, so d149.com gets 149 % 4 = 1.
        for (int i = 0; i < 150; i++) {
            account.add(String.format("domain d%03d.com %d %d", i, END + i, i % 4));
        }
        // Port 0 lets the system choose a free port, which is read back below to build the
        // endpoint.
        server = new AlidnsStub(account).start(0);
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("dns", Map.of(
                "dns.regionId", "cn-test", "dns.accessKey", "test-key",
                "dns.secretKey", "test-secret", "dns.instanceId", "dns-main")));
        context.register(DnsConfiguration.class);
        context.refresh();
        String endpoint = "localhost:" + server.getAddress().getPort();
        DefaultProfile.addEndpoint("cn-test", "Alidns", endpoint);
        DefaultProfile.addEndpoint("cn-test", "Domain", endpoint);
        client = DnsClientUtils.getAcsClient();
    }

    @AfterAll
    static void stop() {
        context.close();
        server.stop(0);
    }

    @Test
    void configurationTakesPropertiesUnlessSetAndSignsWithThem() {
        assertEquals("cn-test", DnsConfiguration.getRegionId());
        assertEquals("dns-main", DnsConfiguration.getInstanceId());
        try {
            DnsConfiguration.setInstanceId("dns-other");
            // A blank access key is expected to be ignored, so getAccessKey still gives the
            // property value test-key.
            DnsConfiguration.setAccessKey("  ");
            assertEquals("dns-other", DnsConfiguration.getInstanceId());
            assertEquals("test-key", DnsConfiguration.getAccessKey());
            // A new client is built after this change. The stub signs with test-secret, refuses
            // the request with code SignatureDoesNotMatch, and getDomains raises that as a
            // ClientException.
            DnsConfiguration.setSecretKey("wrong-secret");
            ClientException refused = assertThrows(ClientException.class,
                    () -> DnsClientUtils.getDomains(DnsClientUtils.getAcsClient()));
            assertEquals("SignatureDoesNotMatch", refused.getErrCode());
        } finally {
            DnsConfiguration.setInstanceId(null);
            DnsConfiguration.setAccessKey(null);
            DnsConfiguration.setSecretKey(null);
        }
    }

    @Test
    void getDomainsReadsEveryPage() {
        // At the stub's default page size of 20, 150 domains take (150 + 19) / 20 = 8 pages unless
        // a larger page is requested. The stub sorts domains by name, so index 149 must be
        // d149.com.
        List<AliDomain> domains = DnsClientUtils.getDomains(client);
        assertEquals(150, domains.size());
        AliDomain last = domains.get(149);
        assertEquals("d149.com", last.getDomain());
        assertEquals(new Date(END + 149), last.getEndTime());
        assertEquals(1, last.getStatus());
    }

    @Test
    void getInstanceListsBoundDomainsInBindOrderAcrossPages() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            names.add(String.format("d%03d.com", i));
        }
        // Binding in reverse order checks that the list comes back in bind order rather than
        // sorted. The stub keeps bindings in insertion order, and 120 names fill six pages of its
        // default size.
        Collections.reverse(names);
        // Without an instance id the configured dns-main is used; no other test binds to it, and
        // its limit of 300 admits all 120 names.
        assertEquals(0, DnsClientUtils.bindDomains(client, names.toArray(new String[0])));

        Instance instance = DnsClientUtils.getInstance(client);
        assertEquals(300L, instance.getMaxCount());
        assertEquals(new Date(END), instance.getEndTime());
        assertEquals(names, new ArrayList<>(instance.getDomains()));
    }

    @Test
    void bindDomainsCountsFailures() {
        // unregistered.com is not among the stub's domains, so only its bind fails, giving 1.
        assertEquals(1, DnsClientUtils.bindDomains(client, "dns-other",
                new String[]{"d130.com", "unregistered.com", "d131.com"}));
    }

    @Test
    void unbindDomainsCountsFailuresAndUnbinds() {
        DnsClientUtils.bindDomains(client, "dns-other", new String[]{"d140.com", "d141.com"});
        // d140.com was just bound and unbinds; d142.com was never bound to dns-other, so its
        // removal fails, giving 1.
        assertEquals(1, DnsClientUtils.unbindDomains(client, "dns-other", new String[]{"d140.com", "d142.com"}));
        Instance instance = DnsClientUtils.getInstance(client, "dns-other");
        assertTrue(instance.getDomains().contains("d141.com"));
        assertFalse(instance.getDomains().contains("d140.com"));
    }

    @Test
    void getRecordsReadsEveryPage() {
        // 105 records fill six pages of 20 at the stub's default size, so host104 is seen only if
        // every page is read. The stub keeps records in insertion order, so index 104 holds value
        // 192.0.2.104.
        for (int i = 0; i < 105; i++) {
            DnsClientUtils.addRecord(client, "d001.com", "host" + i, "", "192.0.2." + i);
        }
        List<AliRecord> records = DnsClientUtils.getRecords(client, "d001.com");
        assertEquals(105, records.size());
        AliRecord last = records.get(104);
        assertEquals("host104", last.getRR());
        assertEquals("192.0.2.104", last.getValue());
        assertEquals("d001.com", last.getDomain());
        assertEquals("A", last.getType());
        // The stub stores a new record as ENABLE and unlocked; these must read back as true and
        // false.
        assertEquals(true, last.getStatus());
        assertEquals(false, last.getLocked());
    }

    @Test
    void getRecordReadsOneRecord() {
        String id = DnsClientUtils.addRecord(client, "d002.com", "www", "telecom", "192.0.2.1");
        AliRecord record = DnsClientUtils.getRecord(client, id);
        assertEquals(id, record.getRecordId());
        assertEquals("d002.com", record.getDomain());
        assertEquals("www", record.getRR());
        assertEquals("telecom", record.getLine());
        assertEquals(true, record.getStatus());
        assertEquals(false, record.getLocked());
    }

    @Test
    void addRecordSendsEachForm() {
        // A line of only spaces is expected to come back as default. A bare address with no type
        // is expected to come back as an A record, with TTL 600 and no priority.
        AliRecord a = DnsClientUtils.getRecord(client, DnsClientUtils.addRecord(client, "d003.com", "www", " ", "192.0.2.3"));
        assertEquals("A", a.getType());
        assertEquals("default", a.getLine());
        assertEquals(600L, a.getTTL());
        assertNull(a.getPriority());
        AliRecord cname = DnsClientUtils.getRecord(client,
                DnsClientUtils.addRecord(client, "d003.com", "CNAME", "alias", "unicom", "www.d003.com"));
        assertEquals("CNAME", cname.getType());
        assertEquals("unicom", cname.getLine());
        // A trailing Long makes this an MX record with priority 5, sent with a null line.
        AliRecord mx = DnsClientUtils.getRecord(client,
                DnsClientUtils.addRecord(client, "d003.com", "@", null, "mail.d003.com", 5L));
        assertEquals("MX", mx.getType());
        assertEquals("mail.d003.com", mx.getValue());
        assertEquals(5L, mx.getPriority());
    }

    @Test
    void updateRecordChangesTheStoredRecord() {
        String id = DnsClientUtils.addRecord(client, "d004.com", "@", "", "mail.d004.com", 10L);
        // Turning the MX record into an A record must clear priority 10; the stub drops Priority
        // only when the update carries none.
        DnsClientUtils.updateRecord(client, id, "www", "", "192.0.2.4");
        AliRecord a = DnsClientUtils.getRecord(client, id);
        assertEquals("A", a.getType());
        assertEquals("192.0.2.4", a.getValue());
        assertNull(a.getPriority());
        DnsClientUtils.updateRecord(client, id, "TXT", "txt", "mobile", "hello");
        AliRecord txt = DnsClientUtils.getRecord(client, id);
        assertEquals("TXT", txt.getType());
        assertEquals("txt", txt.getRR());
        assertEquals("mobile", txt.getLine());
        // A null line on update is expected to store default, as a blank line does.
        DnsClientUtils.updateRecord(client, id, "@", null, "mx.d004.com", 20L);
        AliRecord mx = DnsClientUtils.getRecord(client, id);
        assertEquals("MX", mx.getType());
        assertEquals("default", mx.getLine());
        assertEquals(20L, mx.getPriority());
    }

    @Test
    void deleteRecordRemovesItAndRefusesAnUnknownId() {
        String id = DnsClientUtils.addRecord(client, "d005.com", "www", "", "192.0.2.5");
        DnsClientUtils.deleteRecord(client, id);
        assertTrue(DnsClientUtils.getRecords(client, "d005.com").isEmpty());
        // The record is gone, so the stub answers the second delete with
        // DomainRecordNotBelongToUser, raised as a ClientException.
        assertThrows(ClientException.class, () -> DnsClientUtils.deleteRecord(client, id));
    }

    @Test
    void setStatusDisablesAndEnables() {
        String id = DnsClientUtils.addRecord(client, "d006.com", "www", "", "192.0.2.6");
        // setStatus returns the status string that was sent. The stub stores it in upper case, and
        // it reads back as false, then true.
        assertEquals("Disable", DnsClientUtils.setStatus(client, id, false));
        assertEquals(false, DnsClientUtils.getRecord(client, id).getStatus());
        assertEquals("Enable", DnsClientUtils.setStatus(client, id, true));
        assertEquals(true, DnsClientUtils.getRecord(client, id).getStatus());
    }
}
