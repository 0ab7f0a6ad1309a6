package com.solnotia.jdnslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The command-line jobs, against the local DNS hierarchy of stubs/dns: root 127.0.0.2, test.
 * 127.0.0.3, example.test. 127.0.0.4 and the recursive resolver 127.0.0.5.
 */
public class DnsJobsTest {
    private static final String RESOLVER = "127.0.0.5";

    @BeforeClass
    public static void startServers() throws Exception {
        dnsServers("start");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        dnsServers("stop");
    }

    private static void dnsServers(String action) throws Exception {
        new ProcessBuilder("../stubs/dns/dns-servers.sh", action).inheritIO().start().waitFor();
    }

    private static String[] rdata(Record[] records) {
        String[] result = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            result[i] = records[i].rdataToString();
        }
        Arrays.sort(result);
        return result;
    }

    @Test
    public void traceFollowsReferralsGlueAndCname() throws Exception {
        Message trace = DnsUtils.performDnsTrace("alias.example.test", "A");

        Record[] answers = trace.getSectionArray(Section.ANSWER);
        assertEquals(Type.CNAME, answers[0].getType());
        assertEquals("www.example.test.", answers[0].rdataToString());
        assertArrayEquals(new String[] {"127.0.0.10", "127.0.0.11"},
                rdata(DnsUtils.filterByType(answers, Type.A)));
        assertArrayEquals(new String[] {"ns1.example.test.", "ns1.example.test.", "ns1.test."},
                rdata(trace.getSectionArray(Section.AUTHORITY)));
        assertArrayEquals(new String[] {"127.0.0.3", "127.0.0.4"},
                rdata(trace.getSectionArray(Section.ADDITIONAL)));
    }

    @Test
    public void traceOfMissingNameFails() {
        try {
            DnsUtils.performDnsTrace("nosuch.example.test", "A");
            fail("no error for a name that does not exist");
        } catch (IOException e) {
            assertEquals("No servers could be reached", e.getMessage());
        }
    }

    @Test
    public void domainInfo() throws Exception {
        DomainInfo info = DnsUtils.getDomainInfo("alias.example.test", "A");

        assertEquals("example.test.", info.zone);
        assertEquals(3600, info.ttl);
        assertArrayEquals(new String[] {"127.0.0.10", "127.0.0.11"}, info.mappings);
        assertArrayEquals(new String[] {"ns1.example.test."}, info.authServers);
        assertEquals("www.example.test.", info.cname);
    }

    @Test
    public void detourCheck() throws Exception {
        assertTrue(DnsUtils.isDetourCompatible(RESOLVER));
        assertFalse(DnsUtils.isDetourCompatible("127.0.0.4"));
    }

    @Test
    public void remoteTraceIsCacheAware() {
        String first = RemoteDnsTrace.getTraceFromRoot(RESOLVER, "remote.example.test", "A");
        assertTrue(first, first.contains("Querying for remote.example.test. A: Response time: "));
        assertTrue(first, first.contains("127.0.0.12"));

        String second = RemoteDnsTrace.getTraceFromRoot(RESOLVER, "remote.example.test", "A");
        assertTrue(second, second.contains("Querying for example.test. NS: Response cached"));
        assertTrue(second, second.contains("Querying for remote.example.test. A: Response cached"));

        String missing = RemoteDnsTrace.getTraceFromRoot(RESOLVER, "nosuch.example.test", "A");
        assertTrue(missing, missing.contains("NXDOMAIN: Non-existent domain nosuch.example.test. of type A"));
        // the levels stop at the parent zone; only the full name is asked for its type
        assertFalse(missing, missing.contains("of type NS"));
    }

    @Test
    public void simpleQueries() throws Exception {
        // dns.server names the resolver (see the build's surefire settings)
        Message response = DnsUtils.performSimpleQuery("www.example.test", "A", true);
        assertArrayEquals(new String[] {"127.0.0.10", "127.0.0.11"}, rdata(response.getSectionArray(Section.ANSWER)));

        response = DnsUtils.performSimpleQueryAt("127.0.0.4", new Name("alias.example.test."), Type.A, false, true);
        assertEquals(Type.CNAME, DnsUtils.getQueryType(response.getSectionArray(Section.ANSWER)));

        try {
            DnsUtils.performSimpleQueryAt("127.0.0.4", "nosuch.example.test", "A", false);
            fail("no error for NXDOMAIN");
        } catch (IOException e) {
            assertEquals("127.0.0.4 responded with an error: NXDOMAIN", e.getMessage());
        }
    }
}
