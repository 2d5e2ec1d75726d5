/*
 * Runs each DnsClientUtils job once against one endpoint and prints what comes back. It loads the
 * dns.* properties into a Spring context holding DnsConfiguration, then routes the SDK's Alidns
 * and Domain products to the endpoint under the configured region. With the client it lists
 * domains and binds the first one to the configured instance. It then adds, lists, updates,
 * disables, reads back and deletes records, and finally unbinds the domain.
 */
package com.cyvonix.example;

import com.aliyuncs.IAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import com.cyvonix.dns.DnsConfiguration;
import com.cyvonix.dns.model.AliDomain;
import com.cyvonix.dns.model.AliRecord;
import com.cyvonix.web.util.DnsClientUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

import java.util.List;

/**
 * Runs the jobs of DnsClientUtils as a Spring application would, against the running API stub in
 * stubs/. The endpoint comes from the first argument or the dns.endpoint system property, by
 * default localhost:8089; the dns.* properties from example/dns.properties.
 */
public class DnsExample {

    public static void main(String[] args) throws Exception {
        String endpoint = args.length > 0 ? args[0] : System.getProperty("dns.endpoint", "localhost:8089");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst ranks the file ahead of system properties and environment variables, so its
            // dns.* values win; the file: path resolves against the working directory.
            context.getEnvironment().getPropertySources()
                    .addFirst(new ResourcePropertySource("file:example/dns.properties"));
            context.register(DnsConfiguration.class);
            context.refresh();

            // Registered after refresh, since the region the endpoints are filed under is read
            // back from DnsConfiguration.
            DefaultProfile.addEndpoint(DnsConfiguration.getRegionId(), "Alidns", endpoint);
            DefaultProfile.addEndpoint(DnsConfiguration.getRegionId(), "Domain", endpoint);
            IAcsClient client = DnsClientUtils.getAcsClient();

            List<AliDomain> domains = DnsClientUtils.getDomains(client);
            for (AliDomain domain : domains) {
                System.out.println("domain " + domain.getDomain() + " ends " + domain.getEndTime()
                        + " status " + domain.getStatus());
            }
            // Throws IndexOutOfBoundsException when the account lists no domains; otherwise the
            // first domain is used for every later step.
            String domain = domains.get(0).getDomain();
            System.out.println("bind " + domain + ": failed " + DnsClientUtils.bindDomains(client, new String[]{domain}));
            var instance = DnsClientUtils.getInstance(client);
            System.out.println("instance: max " + instance.getMaxCount() + ", ends " + instance.getEndTime()
                    + ", domains " + instance.getDomains());

            // The returned record id is kept to update, disable, read back and delete this record
            // below.
            String www = DnsClientUtils.addRecord(client, domain, "www", "", "192.0.2.10");
            // The trailing Long is the MX priority. Only the www record is deleted later, so this
            // record stays, and each run against the same stub leaves one more.
            DnsClientUtils.addRecord(client, domain, "@", "default", "mail." + domain, 10L);
            for (AliRecord record : DnsClientUtils.getRecords(client, domain)) {
                System.out.println("record " + describe(record));
            }
            DnsClientUtils.updateRecord(client, www, "www", "", "192.0.2.20");
            // setStatus(false) disables the record, and its result, the status string, is printed.
            System.out.println("updated " + www + ", status now " + DnsClientUtils.setStatus(client, www, false));
            System.out.println("read back " + describe(DnsClientUtils.getRecord(client, www)));
            DnsClientUtils.deleteRecord(client, www);
            System.out.println("deleted " + www + ", records left " + DnsClientUtils.getRecords(client, domain).size());
            System.out.println("unbind " + domain + ": failed " + DnsClientUtils.unbindDomains(client, new String[]{domain}));
        }
    }

    /**
     * A null field, such as the priority of a record that is not MX, prints as the word null
     * through string concatenation.
     */
    private static String describe(AliRecord record) {
        return record.getRecordId() + " " + record.getRR() + "." + record.getDomain() + " " + record.getType()
                + " " + record.getValue() + " line " + record.getLine() + " ttl " + record.getTTL()
                + " priority " + record.getPriority() + " enabled " + record.getStatus() + " locked " + record.getLocked();
    }
}
