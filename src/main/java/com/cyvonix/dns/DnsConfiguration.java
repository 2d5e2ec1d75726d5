/*
 * Stores the DNS region, access key, secret key and instance id in static fields so static helpers
 * such as DnsClientUtils can read them without injection. When Spring creates this configuration
 * bean it passes in the Environment, which is kept statically. Each getter then returns its set
 * value or, when that value has no text, the matching "dns.*" property. Before the Environment
 * arrives, getters return only the set fields, which may be null.
 */
package com.cyvonix.dns;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Configuration
public class DnsConfiguration implements EnvironmentAware {

    private static Environment environment;

    private static String regionId;
    private static String accessKey;
    private static String secretKey;

    private static String instanceId;

    @Override
    public void setEnvironment(Environment environment) {
        // An instance method writing a static field, so whichever Environment is injected last is
        // the one all getters use.
        DnsConfiguration.environment = environment;
    }

    // Values set explicitly win; otherwise the "dns.*" environment properties are used
    public static String getRegionId() {
        // hasText treats null, empty and whitespace-only values as unset, so setRegionId(" ")
        // still falls back to the property.
        if (null != environment && !StringUtils.hasText(regionId)) {
            return environment.getProperty("dns.regionId");
        }
        return regionId;
    }

    public static void setRegionId(String regionId) {
        DnsConfiguration.regionId = regionId;
    }

    public static String getAccessKey() {
        if (null != environment && !StringUtils.hasText(accessKey)) {
            return environment.getProperty("dns.accessKey");
        }
        return accessKey;
    }

    public static void setAccessKey(String accessKey) {
        DnsConfiguration.accessKey = accessKey;
    }

    public static String getSecretKey() {
        if (null != environment && !StringUtils.hasText(secretKey)) {
            return environment.getProperty("dns.secretKey");
        }
        return secretKey;
    }

    public static void setSecretKey(String secretKey) {
        DnsConfiguration.secretKey = secretKey;
    }

    public static String getInstanceId() {
        if (null != environment && !StringUtils.hasText(instanceId)) {
            return environment.getProperty("dns.instanceId");
        }
        return instanceId;
    }

    public static void setInstanceId(String instanceId) {
        DnsConfiguration.instanceId = instanceId;
    }

}
