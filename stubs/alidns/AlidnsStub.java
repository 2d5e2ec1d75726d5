/*
 * Stands in for the Alibaba Cloud Alidns (2015-01-09) and Domain (2018-01-29) APIs, so that the
 * library can be run here, where the cloud cannot be reached. The real SDK reaches it through
 * DefaultProfile.addEndpoint(regionId, "Alidns" and "Domain", "localhost:PORT"). It keeps one
 * account in memory: its key pair, registered domains and DNS instances from a data file (see
 * account.txt), and the bindings and records that requests make.
 * Start: java stubs/alidns/AlidnsStub.java PORT [DATA_FILE]
 */
package alidns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class AlidnsStub {

    private String accessKey;
    private String secretKey;
    /** Registered domain name to {expiration epoch milliseconds, status code}. */
    private final Map<String, String[]> domains = new TreeMap<>();
    /** Instance id to {bind limit, end epoch milliseconds}. */
    private final Map<String, long[]> instances = new LinkedHashMap<>();
    private final Map<String, Set<String>> bound = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    private long nextRecordId = 1000;

    /**
     * Lines of the data file: "key ACCESS_KEY SECRET_KEY", "domain NAME EXPIRATION_MILLIS STATUS"
     * and "instance ID BIND_LIMIT END_MILLIS"; blank lines and lines starting with # are skipped.
     */
    public AlidnsStub(List<String> lines) {
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "key" -> { accessKey = f[1]; secretKey = f[2]; }
                case "domain" -> domains.put(f[1], new String[]{f[2], f[3]});
                case "instance" -> {
                    instances.put(f[1], new long[]{Long.parseLong(f[2]), Long.parseLong(f[3])});
                    bound.put(f[1], new LinkedHashSet<>());
                }
                default -> { }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/alidns/account.txt");
        new AlidnsStub(Files.readAllLines(data)).start(Integer.parseInt(args[0]));
        System.out.println("Alidns and Domain API stub on localhost:" + args[0]);
    }

    /** Listens on the loopback address; port 0 takes a free port. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private static class Refused extends RuntimeException {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new TreeMap<>();
        decode(exchange.getRequestURI().getRawQuery(), p);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        int code = 200;
        Map<String, Object> answer;
        try {
            verify(exchange.getRequestMethod(), p);
            synchronized (this) {
                answer = act(p);
            }
        } catch (Refused e) {
            code = 400;
            answer = new LinkedHashMap<>(Map.of("Code", e.code, "Message", e.getMessage()));
        }
        answer.put("RequestId", UUID.randomUUID().toString());
        byte[] body = json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String percent(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The RPC signature: HMAC-SHA1 over the method, "/" and the sorted, encoded parameters. */
    private void verify(String method, Map<String, String> p) {
        // Only the access key and the signature are checked. The Alibaba Cloud RPC API also
        // refuses a stale Timestamp or a reused SignatureNonce, but this stub answers a repeated
        // request again.
        if (!p.getOrDefault("AccessKeyId", "").equals(accessKey)) {
            throw new Refused("InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        }
        StringBuilder query = new StringBuilder();
        p.forEach((k, v) -> {
            if (!k.equals("Signature")) {
                query.append(query.length() == 0 ? "" : "&").append(percent(k)).append('=').append(percent(v));
            }
        });
        String toSign = method + "&" + percent("/") + "&" + percent(query.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secretKey + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(p.get("Signature"))) {
                throw new Refused("SignatureDoesNotMatch", "Specified signature is not matched with our calculation.");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> act(Map<String, String> p) {
        Map<String, Object> a = new LinkedHashMap<>();
        String action = p.getOrDefault("Action", "");
        switch (action) {
            case "QueryDomainList" -> {
                List<Object> data = new ArrayList<>();
                domains.forEach((name, d) -> data.add(Map.of("DomainName", name,
                        "ExpirationDateLong", Long.parseLong(d[0]), "DomainStatus", d[1])));
                int size = page(a, data, p, "PageNum", "Data");
                a.put("CurrentPageNum", a.remove("PageNum"));
                a.put("TotalPageNum", pages(data.size(), size));
                a.put("TotalItemNum", data.size());
            }
            case "DescribeDnsProductInstance" -> {
                long[] instance = instance(p);
                a.put("InstanceId", p.get("InstanceId"));
                a.put("BindDomainCount", instance[0]);
                a.put("BindDomainUsedCount", bound.get(p.get("InstanceId")).size());
                a.put("EndTimestamp", instance[1]);
            }
            case "DescribeInstanceDomains" -> {
                instance(p);
                List<Object> data = new ArrayList<>();
                bound.get(p.get("InstanceId")).forEach(name -> data.add(Map.of("DomainName", name)));
                int size = page(a, data, p, "PageNumber", "InstanceDomains");
                a.put("TotalPages", pages(data.size(), size));
                a.put("TotalItems", data.size());
            }
            case "BindInstanceDomains", "UnbindInstanceDomains" -> {
                long limit = instance(p)[0];
                Set<String> names = bound.get(p.get("InstanceId"));
                int failed = 0, success = 0;
                for (String name : p.getOrDefault("DomainNames", "").split(",")) {
                    boolean done = action.startsWith("Bind")
                            ? domains.containsKey(name) && names.size() < limit && names.add(name)
                            : names.remove(name);
                    if (done) {
                        success++;
                    } else {
                        failed++;
                    }
                }
                a.put("SuccessCount", success);
                a.put("FailedCount", failed);
            }
            // An identical record is added again under a new id, whereas Alidns refuses a
            // duplicate record.
            case "AddDomainRecord" -> {
                if (!domains.containsKey(p.get("DomainName"))) {
                    throw new Refused("InvalidDomainName.NoExist", "The domain is not registered.");
                }
                String id = String.valueOf(nextRecordId++);
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("RecordId", id);
                record.put("DomainName", p.get("DomainName"));
                record.put("Status", "ENABLE");
                record.put("Locked", false);
                fill(record, p);
                records.put(id, record);
                a.put("RecordId", id);
            }
            case "DescribeDomainRecords" -> {
                List<Object> data = new ArrayList<>();
                records.values().stream().filter(r -> r.get("DomainName").equals(p.get("DomainName")))
                        .forEach(data::add);
                page(a, data, p, "PageNumber", "DomainRecords");
                a.put("TotalCount", data.size());
            }
            case "DescribeDomainRecordInfo" -> a.putAll(record(p));
            case "UpdateDomainRecord" -> {
                fill(record(p), p);
                a.put("RecordId", p.get("RecordId"));
            }
            case "DeleteDomainRecord" -> {
                record(p);
                records.remove(p.get("RecordId"));
                a.put("RecordId", p.get("RecordId"));
            }
            case "SetDomainRecordStatus" -> {
                record(p).put("Status", p.getOrDefault("Status", "").toUpperCase());
                a.put("RecordId", p.get("RecordId"));
                a.put("Status", p.get("Status"));
            }
            default -> throw new Refused("InvalidAction.NotFound", "Specified action is not found: " + action);
        }
        return a;
    }

    private long[] instance(Map<String, String> p) {
        long[] instance = instances.get(p.get("InstanceId"));
        if (instance == null) {
            throw new Refused("InvalidDnsProduct", "The DNS instance does not exist.");
        }
        return instance;
    }

    private Map<String, Object> record(Map<String, String> p) {
        Map<String, Object> record = records.get(p.get("RecordId"));
        if (record == null) {
            throw new Refused("DomainRecordNotBelongToUser", "The DNS record does not exist.");
        }
        return record;
    }

    private static void fill(Map<String, Object> record, Map<String, String> p) {
        for (String key : new String[]{"RR", "Type", "Value", "Line"}) {
            record.put(key, p.get(key));
        }
        record.put("TTL", Long.parseLong(p.getOrDefault("TTL", "600")));
        if (p.containsKey("Priority")) {
            record.put("Priority", Long.parseLong(p.get("Priority")));
        } else {
            record.remove("Priority");
        }
    }

    /** Puts the requested page of all into the answer under listKey; returns the page size. */
    private static int page(Map<String, Object> a, List<Object> all, Map<String, String> p,
                            String numberKey, String listKey) {
        int number = Integer.parseInt(p.getOrDefault(numberKey, "1"));
        int size = Integer.parseInt(p.getOrDefault("PageSize", "20"));
        int from = Math.min(all.size(), (number - 1) * size);
        a.put(numberKey, number);
        a.put("PageSize", size);
        List<Object> items = all.subList(from, Math.min(all.size(), from + size));
        // The SDK reads InstanceDomains as a plain array and every other list nested one level
        a.put(listKey, listKey.equals("InstanceDomains") ? items : Map.of("Item", items));
        return size;
    }

    private static int pages(int items, int size) {
        return (items + size - 1) / size;
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> fields = new ArrayList<>();
            map.forEach((k, v) -> fields.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(v -> items.add(json(v)));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}
