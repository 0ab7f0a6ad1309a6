/*
 * Static helpers built on the dnsjava library for sending single DNS queries, filtering record
 * arrays and tracing a name from the root servers down to an authoritative answer.
 * performSimpleQueryAt sends one query to one server and rejects replies whose rcode, ID or
 * question don't match. performSimpleQuery runs the system resolvers through it, and
 * performDnsTrace calls it at each delegation step, collecting NS, glue and CNAME records into one
 * synthetic Message. getDomainInfo condenses that trace into a DomainInfo, and the only shared
 * state is a static Random used for probe names.
 */
package com.solnotia.jdnslib;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsUtils {

    /**
     * Matches version strings that begin with a BIND 8 or 9 style number, such as "9.16.1";
     * sanitizeServerVersion prefixes those with "BIND ".
     */
    private static final Pattern BIND_REGEX = Pattern.compile("^[89]\\.[0-9]+\\.[0-9]+.*");

    /**
     * Tried in order after the BIND checks. Because matches() is used, each pattern must cover the
     * whole string, so the value returned is the full input; patterns without a trailing .* accept
     * no extra text, e.g. "dnsmasq-2.80" matches but "dnsmasq-2.80-x" does not.
     */
    private static final Pattern[] SERVER_VERSION_REGEXES = {
            Pattern.compile("^Microsoft DNS.*"), Pattern.compile("^dnsmasq-[0-9.]+"),
            Pattern.compile("^PowerDNS Recursor [0-9.]*"), Pattern.compile("^BIND10 [0-9]+\\.[0-9]+\\.[0-9]+.*"),
            Pattern.compile("^IIS .*"), Pattern.compile("^QDDNS .*") };

    /**
     * Builds a fresh two-entry root NS set (TTL 86400) that performDnsTrace uses as its starting
     * and fallback servers; the targets carry no glue, so the first trace pass hands them to
     * SimpleResolver as host names.
     */
    public static Record[] getRootNSRecords() throws TextParseException {
        return new Record[] {
                new NSRecord(Name.root, DClass.IN, 86400, new Name("f.root-servers.net.")),
                new NSRecord(Name.root, DClass.IN, 86400, new Name("c.root-servers.net.")) };
    }

    /**
     * Takes the owner name of the first record as the queried name; an empty array yields null.
     */
    public static Name getQuery(Record[] dnsResponse) {
        if (dnsResponse.length >= 1) {
            return dnsResponse[0].getName();
        } else {
            return null;
        }
    }

    /**
     * Same as getQuery but for the record type; an empty array yields 0.
     */
    public static int getQueryType(Record[] dnsResponse) {
        if (dnsResponse.length >= 1) {
            return dnsResponse[0].getType();
        } else {
            return 0;
        }
    }

    /**
     * Appends a trailing dot so the string parses as an absolute name, e.g. "example.com" becomes
     * "example.com."; an already dotted name is returned as is.
     */
    public static String getAbsoluteDomain(String domain) {
        String zone = domain;
        if (!domain.endsWith(".")) {
            zone += ".";
        }
        return zone;
    }

    public static String removeLastDot(String domain) {
        // remove a single trailing dot, unless the domain is just "."
        String zone = domain;
        if (domain.endsWith(".") && domain.length() > 1) {
            zone = domain.substring(0, domain.length() - 1);
        }
        return zone;
    }

    /**
     * "CDN" is mapped to an A lookup; any other text goes straight to Type.value.
     */
    public static int typeValue(String type) {
        if (type.equals("CDN")) {
            return Type.value("A");
        }
        return Type.value(type);
    }

    public static String reverseIP(String ip) {
        String[] splitIP = ip.split("\\.");
        String reverseIP = splitIP[3];
        for (int i = 2; i >= 0; i--) {
            reverseIP += "." + splitIP[i];
        }
        return reverseIP;
    }

    /**
     * Maps a server's reported version text to a normalized label, returning an empty string for
     * null or unrecognized input.
     */
    public static String sanitizeServerVersion(String identifiedServer) {
        if (identifiedServer == null) {
            return "";
        }
        Matcher m;
        if ((m = BIND_REGEX.matcher(identifiedServer)).matches()) {
            return "BIND " + m.group();
        }
        // This one exact banner is kept and tagged with " (BIND)".
        if ("ZyWALL DNS".equals(identifiedServer)) {
            return identifiedServer + " (BIND)";
        }
        for (Pattern p : SERVER_VERSION_REGEXES) {
            if ((m = p.matcher(identifiedServer)).matches()) {
                return m.group();
            }
        }
        return "";
    }

    /**
     * Tries each resolver from the system configuration in order and returns the first validated
     * reply. An IOException from one server moves on to the next, and only the last server's
     * failure is rethrown; an empty server list returns null.
     */
    public static Message performSimpleQuery(String domain, String type, boolean recursionDesired)
            throws IOException {

        String[] servers = ResolverConfig.getCurrentConfig().servers();
        for (int i = 0; i < servers.length; ++i) {
            try {
                return performSimpleQueryAt(servers[i], new Name(getAbsoluteDomain(domain)), Type.value(type),
                        recursionDesired);
            } catch (IOException e) {
                if (i != servers.length - 1) {
                    continue;
                } else {
                    throw e;
                }
            }
        }
        return null;
    }

    /**
     * Queries one server with RD set or cleared as requested, using a 4 second timeout. With
     * tryResolver the query first goes out with the AA bit set, and a NOTIMP reply or any
     * IOException makes it resend once without that bit. The reply is accepted only if its rcode
     * is NOERROR, its ID matches and its question repeats the query's; otherwise an IOException
     * names the server and reason, so NXDOMAIN also surfaces as an exception.
     */
    public static Message performSimpleQueryAt(String server, Name domain, int type, boolean recursionDesired,
            boolean tryResolver) throws IOException {
        Resolver res = new SimpleResolver(server);
        Message query = Message.newQuery(Record.newRecord(domain, type, DClass.IN));
        int id = query.getHeader().getID();
        Message response;
        res.setTimeout(4);
        if (recursionDesired) {
            query.getHeader().setFlag(Flags.RD);
        } else {
            query.getHeader().unsetFlag(Flags.RD);
        }
        if (tryResolver) {
            query.getHeader().setFlag(Flags.AA);
            try {
                response = res.send(query);
                if (response.getRcode() == Rcode.NOTIMP) {
                    return performSimpleQueryAt(server, domain, type, recursionDesired, false);
                }
            } catch (IOException e) {
                return performSimpleQueryAt(server, domain, type, recursionDesired, false);
            }
        } else {
            query.getHeader().unsetFlag(Flags.AA);
            response = res.send(query);
        }
        if (response.getRcode() != Rcode.NOERROR) {
            throw new IOException(server + " responded with an error: " + Rcode.string(response.getRcode()));
        }
        if (response.getHeader().getID() != id) {
            throw new IOException(server + " responded with a bad query ID");
        }
        if (!sameQuestion(query, response)) {
            throw new IOException(server + " responded with a bad question section");
        }
        return response;
    }

    /**
     * Overload that never sets the AA bit on the query.
     */
    public static Message performSimpleQueryAt(String server, Name domain, int type, boolean recursionDesired)
            throws IOException {
        return performSimpleQueryAt(server, domain, type, recursionDesired, false);
    }

    /**
     * String form: makes the domain absolute and converts the type name with Type.value before
     * delegating.
     */
    public static Message performSimpleQueryAt(String server, String domain, String type, boolean recursionDesired)
            throws IOException {
        return performSimpleQueryAt(server, new Name(getAbsoluteDomain(domain)), Type.value(type), recursionDesired,
                false);
    }

    /**
     * Keeps records whose owner equals domain and whose type equals type, with Type.ANY matching
     * every type; input order is kept and no match gives an empty array.
     */
    public static Record[] filterByNameAndType(Record[] queryResponse, Name domain, int type) {
        Vector<Record> filtered = new Vector<Record>();
        for (Record record : queryResponse) {
            if (record.getName().equals(domain) && (type == Type.ANY || record.getType() == type)) {
                filtered.add(record);
            }
        }
        return filtered.toArray(new Record[filtered.size()]);
    }

    /**
     * Same as filterByNameAndType without the name test.
     */
    public static Record[] filterByType(Record[] queryResponse, int type) {
        Vector<Record> filtered = new Vector<Record>();
        for (Record record : queryResponse) {
            if (type == Type.ANY || record.getType() == type) {
                filtered.add(record);
            }
        }
        return filtered.toArray(new Record[filtered.size()]);
    }

    /**
     * Drops repeated records while keeping first-seen order; two records count as duplicates when
     * Record.equals holds.
     */
    public static Record[] filterDuplicates(Record[] queryResponse) {
        LinkedHashSet<Record> nonDuplicates = new LinkedHashSet<Record>(Arrays.asList(queryResponse));
        return nonDuplicates.toArray(new Record[nonDuplicates.size()]);
    }

    /**
     * Compares the type, class and name of the two question records.
     */
    public static boolean sameQuestion(Message query, Message response) {
        Record q = query.getQuestion();
        Record r = response.getQuestion();
        return q.getType() == r.getType() && q.getDClass() == r.getDClass() && q.getName().equals(r.getName());
    }

    public static Name getCommonParent(Name name1, Name name2) throws IOException {
        int name1i = name1.labels() - 2;
        int name2i = name2.labels() - 2;
        Name parent = Name.root;
        while (name1i >= 0 && name2i >= 0 && name1.getLabelString(name1i).equals(name2.getLabelString(name2i))) {
            parent = Name.concatenate(new Name(name1.getLabelString(name1i)), parent);
            --name1i;
            --name2i;
        }
        return parent;
    }

    /**
     * Shared across calls to give each detour probe a fresh random name.
     */
    private static Random randGen = new Random();

    /**
     * Sends up to n A queries for one random name under detour.probe.example. with a 3 second
     * timeout. Timeouts and replies with a different ID use up an attempt; the first reply with
     * the right ID decides, true only for NXDOMAIN, REFUSED or SERVFAIL. Other IOExceptions
     * propagate, and running out of attempts returns false.
     */
    public static boolean isDetourCompatible(String server, int n) throws IOException {
        Name domain = new Name(randGen.nextInt() + ".detour.probe.example.");
        Resolver res = new SimpleResolver(server);
        res.setTimeout(3);
        for (int i = 0; i < n; ++i) {
            Message query = Message.newQuery(Record.newRecord(domain, Type.A, DClass.IN));
            int id = query.getHeader().getID();
            Message response = null;
            try {
                response = res.send(query);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (response.getHeader().getID() == id) {
                return response.getRcode() == Rcode.NXDOMAIN || response.getRcode() == Rcode.REFUSED
                        || response.getRcode() == Rcode.SERVFAIL;
            }
        }
        return false;
    }

    /**
     * Uses three attempts.
     */
    public static boolean isDetourCompatible(String server) throws IOException {
        return isDetourCompatible(server, 3);
    }

    /**
     * Resolves domain iteratively from the root without recursion and returns the path as a
     * Message: the question, followed CNAMEs and final answers in ANSWER, every NS set used in
     * AUTHORITY, and collected A glue in ADDITIONAL. Each pass queries the first reachable current
     * server, then follows CNAMEs, returns on an authoritative answer for the current name, or
     * descends to the delegated NS set.
     */
    public static Message performDnsTrace(String domain, String type) throws IOException {

        // Appends the root label so a relative name becomes absolute.
        Name name = Name.concatenate(new Name(domain), Name.root);
        int t = Type.value(type);
        Message trace = new Message();
        Record[] nsServers = DnsUtils.getRootNSRecords();

        Message auth = null;
        trace.addRecord(Record.newRecord(name, t, DClass.IN), Section.QUESTION);
        // QR marks the assembled trace as a response message.
        trace.getHeader().setFlag(Flags.QR);
        // bound the number of delegation and CNAME steps followed
        for (int i = 0; i < 32; ++i) {
            auth = null;
            // Servers are tried in the order of the current NS set; the first validated reply is
            // used, and failures fall through to the next.
            for (Record server : nsServers) {
                try {
                    String nsServer = server.rdataToString();
                    // Use the address from a glue record collected in an
                    // earlier pass, if there is one for this server name.
                    for (Record ns : trace.getSectionArray(Section.ADDITIONAL)) {
                        if (ns.getType() == Type.A && ns.getName().toString().equals(nsServer)) {
                            nsServer = ns.rdataToString();
                            break;
                        }
                    }

                    // Non-recursive, first sent with the AA bit set.
                    auth = DnsUtils.performSimpleQueryAt(nsServer, name, t, false, true);
                    break;
                } catch (IOException e) {
                    continue;
                }
            }
            if (auth == null) {
                throw new IOException("No servers could be reached");
            }
            Record[] answers = auth.getSectionArray(Section.ANSWER);
            Record[] cnames = DnsUtils.filterByType(answers, Type.CNAME);
            Record[] answersForThisName = DnsUtils.filterByNameAndType(answers, name, t);

            // add cname aliases, if any
            if (cnames.length > 0 && t != Type.CNAME) {
                Name previousName = name;
                // Each CNAME's owner must be the current name, so a chain a to b to c is accepted
                // only in that order; name ends as the last target.
                for (Record cname : cnames) {
                    if (!cname.getName().equals(name)) {
                        throw new IOException("Invalid CNAME: " + cname.getName() + " != " + name);
                    }
                    trace.addRecord(cname, Section.ANSWER);
                    name = new Name(cname.rdataToString());
                }

                nsServers = DnsUtils.getRootNSRecords();
                // previousName is the name whose CNAME was just followed.
                // Find the closest common ancestor of it and the new name and
                // restart from the NS records already known for that
                // ancestor, falling back to the root servers.
                Name common = DnsUtils.getCommonParent(name, previousName);
                while (!common.equals(Name.root)) {
                    nsServers = DnsUtils.filterDuplicates(
                            DnsUtils.filterByNameAndType(trace.getSectionArray(Section.AUTHORITY), common, Type.NS));
                    if (nsServers.length != 0) {
                        break;
                    }
                    common = new Name(common, 1);
                }
                if (common.equals(Name.root)) {
                    nsServers = DnsUtils.getRootNSRecords();
                }

                // found a complete resolution (query name = response name)
            } else if (auth.getHeader().getFlag(Flags.AA) && answersForThisName.length > 0) {
                // An authoritative reply holding records of the requested type for the current
                // name ends the trace.
                for (Record answer : answersForThisName) {
                    trace.addRecord(answer, Section.ANSWER);
                }
                return trace;
            }
            // find next pass' servers to query
            else {
                // A referral: its NS records become the next server set.
                nsServers = DnsUtils.filterByType(auth.getSectionArray(Section.AUTHORITY), Type.NS);
                // For NS queries the records may sit in ANSWER, so that section is used when
                // AUTHORITY has none.
                if (nsServers.length == 0 && t == Type.NS) {
                    nsServers = DnsUtils.filterByType(auth.getSectionArray(Section.ANSWER), Type.NS);
                }
                if (nsServers.length == 0) {
                    throw new IOException("Hit a dead end for domain " + domain + " " + type);
                }
                // add the glue records
                for (Record glue : DnsUtils.filterByType(auth.getSectionArray(Section.ADDITIONAL), Type.A)) {
                    trace.addRecord(glue, Section.ADDITIONAL);
                }
            }
            // Every server set chosen for the next pass, including root fallbacks after a CNAME,
            // is appended to AUTHORITY, so the last NS record there belongs to the most recent
            // set; getDomainInfo relies on that order.
            for (Record ns : nsServers) {
                trace.addRecord(ns, Section.AUTHORITY);
            }
        }

        // Reached after 32 passes without an authoritative answer.
        throw new IOException("Loop detected in DNS records for domain " + domain + " " + type);
    }

    /**
     * Runs a trace for the domain and summarizes it: zone, TTL, mappings,
     * authoritative servers and the last CNAME target, if any.
     *
     * @param domain
     * @param type
     * @return DomainInfo object detailing basic data governing a domain
     * @throws IOException
     */
    public static DomainInfo getDomainInfo(String domain, String type) throws IOException {
        Message trace = performDnsTrace(domain, type);
        DomainInfo domainInfo = new DomainInfo();
        // Only records of the requested type count as mappings; CNAMEs are read separately.
        Record[] mappings = filterByType(trace.getSectionArray(Section.ANSWER), Type.value(type));
        Record[] cname = filterByType(trace.getSectionArray(Section.ANSWER), Type.CNAME);
        Record[] authServers = trace.getSectionArray(Section.AUTHORITY);
        if (mappings.length == 0) {
            throw new IOException("No records found matching " + domain + " " + type);
        }
        // If authServers is empty, then we have reached the root zone.
        // Otherwise, the zone is the name field of last authoritative server.
        if (authServers.length == 0) {
            domainInfo.zone = ".";
        } else {
            domainInfo.zone = authServers[authServers.length - 1].getName().toString();
        }
        // The TTL is taken from the last mapping.
        domainInfo.ttl = mappings[mappings.length - 1].getTTL();
        domainInfo.mappings = new String[mappings.length];
        for (int i = 0; i < mappings.length; ++i) {
            domainInfo.mappings[i] = mappings[i].rdataToString();
        }
        // Keeps only NS records owned by the zone, deduplicated, because the trace can repeat NS
        // sets.
        authServers = filterDuplicates(filterByNameAndType(authServers, new Name(domainInfo.zone), Type.NS));
        domainInfo.authServers = new String[authServers.length];
        for (int i = 0; i < authServers.length; ++i) {
            domainInfo.authServers[i] = authServers[i].rdataToString();
        }
        if (cname.length > 0) {
            // The last CNAME target is the name that finally held the answer.
            domainInfo.cname = cname[cname.length - 1].rdataToString();
        }
        return domainInfo;
    }

    /**
     * trace and info take a name and an optional type (A by default); detour-check reads its
     * server from the second argument.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: DnsUtils {trace,info} name [type]\n\tDnsUtils detour-check server");
        } else {
            String name = args[1];
            String type = (args.length > 2) ? args[2] : "A";
            // Set before any socket is opened so the JVM uses IPv4.
            System.setProperty("java.net.preferIPv4Stack", "true");
            if (args[0].equals("trace")) {
                System.out.println(performDnsTrace(name, type).toString());
            } else if (args[0].equals("info")) {
                System.out.println(getDomainInfo(name, type).toString());
            } else if (args[0].equals("detour-check")) {
                System.out.println(isDetourCompatible(name));
            }
        }
    }
}
