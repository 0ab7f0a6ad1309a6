/*
 * Plain data holder for the summary that getDomainInfo builds, with a readable multi-line
 * toString.
 */
package com.solnotia.jdnslib;

import java.util.Arrays;

public class DomainInfo {
    public String zone;
    public long ttl;
    public String[] mappings;
    public String[] authServers;
    public String cname;

    /**
     * Defaults are empty strings, empty arrays and ttl -1, so an untouched instance prints without
     * null checks.
     */
    public DomainInfo() {
        zone = "";
        ttl = -1;
        mappings = new String[0];
        authServers = new String[0];
        cname = "";
    }

    @Override
    public String toString() {
        String info = "";
        info += "Zone: " + zone + "\n";
        info += "TTL: " + ttl + "\n";
        info += "Mappings: " + Arrays.toString(mappings) + "\n";
        info += "Authoritative Servers: " + Arrays.toString(authServers) + "\n";
        // An empty cname means none was followed, and the line is omitted.
        if (!cname.equals("")) {
            info += "CNAME for: " + cname + "\n";
        }
        return info;
    }
}
