package com.solnotia.jdnslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class DnsRulesTest {

    @Test
    public void sanitizeServerVersion() {
        assertEquals("", DnsUtils.sanitizeServerVersion(null));
        assertEquals("BIND 9.16.1-Debian", DnsUtils.sanitizeServerVersion("9.16.1-Debian"));
        assertEquals("ZyWALL DNS (BIND)", DnsUtils.sanitizeServerVersion("ZyWALL DNS"));
        assertEquals("dnsmasq-2.80", DnsUtils.sanitizeServerVersion("dnsmasq-2.80"));
        // the whole string must match
        assertEquals("", DnsUtils.sanitizeServerVersion("dnsmasq-2.80 test"));
    }

    @Test
    public void namesAndTypes() throws Exception {
        assertEquals("4.3.2.1", DnsUtils.reverseIP("1.2.3.4"));
        assertEquals(Type.A, DnsUtils.typeValue("CDN"));
        assertEquals(Type.MX, DnsUtils.typeValue("MX"));
        assertEquals("example.test.", DnsUtils.getAbsoluteDomain("example.test"));
        assertEquals("example.test", DnsUtils.removeLastDot("example.test."));
        assertEquals(".", DnsUtils.removeLastDot("."));

        Name www = new Name("www.example.test.");
        assertEquals(new Name("example.test."), DnsUtils.getCommonParent(www, new Name("mail.example.test.")));
        assertEquals(Name.root, DnsUtils.getCommonParent(www, new Name("www.example.other.")));
    }

    @Test
    public void filters() throws Exception {
        Name www = new Name("www.example.test.");
        Record a = new ARecord(www, DClass.IN, 60, InetAddress.getByName("127.0.0.10"));
        Record b = new ARecord(new Name("b.example.test."), DClass.IN, 60, InetAddress.getByName("127.0.0.11"));
        Record cname = new CNAMERecord(www, DClass.IN, 60, new Name("b.example.test."));
        Record[] records = {a, cname, b, a};

        assertArrayEquals(new Record[] {a, a}, DnsUtils.filterByNameAndType(records, www, Type.A));
        assertArrayEquals(new Record[] {a, cname, a}, DnsUtils.filterByNameAndType(records, www, Type.ANY));
        assertArrayEquals(new Record[] {a, b, a}, DnsUtils.filterByType(records, Type.A));
        assertArrayEquals(records, DnsUtils.filterByType(records, Type.ANY));
        assertArrayEquals(new Record[] {a, cname, b}, DnsUtils.filterDuplicates(records));
    }

    @Test
    public void domainInfoText() {
        DomainInfo info = new DomainInfo();
        info.zone = "example.test.";
        info.ttl = 60;
        info.mappings = new String[] {"127.0.0.10"};
        info.authServers = new String[] {"ns1.example.test."};
        assertEquals("Zone: example.test.\nTTL: 60\nMappings: [127.0.0.10]\n"
                + "Authoritative Servers: [ns1.example.test.]\n", info.toString());

        info.cname = "www.example.test.";
        assertEquals("Zone: example.test.\nTTL: 60\nMappings: [127.0.0.10]\n"
                + "Authoritative Servers: [ns1.example.test.]\nCNAME for: www.example.test.\n", info.toString());
    }
}
