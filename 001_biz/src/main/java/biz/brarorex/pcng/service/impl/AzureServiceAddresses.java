/*
 * Defines three fixed named sets of cloud service hostnames, each holding a mail, login and graph
 * API host, for the global, US government and China regions, built on the commons-lang
 * named-constant Enum base class. Region lookup is case-insensitive, and the three host getters
 * that take a region fall back to the global set for any unrecognised name.
 */
package biz.brarorex.pcng.service.impl;

import javax.annotation.Nullable;

import org.apache.commons.lang.enums.Enum;

public class AzureServiceAddresses extends Enum {

    public String getOutlookHost() {
        return outlookHost;
    }
    public String getLoginHost() {
        return loginHost;
    }
    public String getGraphHost() {
        return graphHost;
    }

    private final String outlookHost;
    private final String loginHost;
    private final String graphHost;

    /**
     * Each new instance registers its name with the commons-lang Enum registry, which is what
     * getEnum searches.
     */
    public AzureServiceAddresses(String name, String outlookHost, String loginHost, String graphHost) {
        super(name);
        this.outlookHost = outlookHost;
        this.loginHost = loginHost;
        this.graphHost = graphHost;
    }

    private static final long serialVersionUID = 5363539620330486380L;

    public static final AzureServiceAddresses GLOBAL = new AzureServiceAddresses("global",
            "outlook.office365.com",
            "login.microsoftonline.com",
            "graph.microsoft.com");
    public static final AzureServiceAddresses US_GOV = new AzureServiceAddresses("usgov",
            "outlook.office365.us",
            "login.microsoftonline.us",
            "graph.microsoft.us");
    public static final AzureServiceAddresses CHINA = new AzureServiceAddresses("china",
            "partner.outlook.cn",
            "login.partner.microsoftonline.cn",
            "microsoftgraph.chinacloudapi.cn");

    @Nullable
    public static AzureServiceAddresses getEnum(final String name) {
        // The name is lowercased before lookup, so "USGOV" and "usgov" both find US_GOV, while an
        // unknown name gives null.
        Enum e = getEnum(AzureServiceAddresses.class, name.toLowerCase());
        return e != null ? (AzureServiceAddresses) e : null;
    }

    public static String getOutlookHostWithRegion(String region) {
        AzureServiceAddresses serviceAddresses = getEnum(region);
        // Any unrecognised region, such as an empty string, falls back to the global host, so
        // callers always get a hostname.
        return serviceAddresses != null ?
                serviceAddresses.getOutlookHost() :
                GLOBAL.getOutlookHost();
    }

    public static String getLoginHostWithRegion(String region) {
        AzureServiceAddresses serviceAddresses = getEnum(region);
        return serviceAddresses != null ?
                serviceAddresses.getLoginHost() :
                GLOBAL.getLoginHost();
    }

    public static String getGraphHostWithRegion(String region) {
        AzureServiceAddresses serviceAddresses = getEnum(region);
        return serviceAddresses != null ?
                serviceAddresses.getGraphHost() :
                GLOBAL.getGraphHost();
    }

}
