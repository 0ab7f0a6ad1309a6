/*
 * Builds a text report of how one name server resolves a domain level by level, from the root down
 * to the full name, and how long each step takes. getTraceFromRoot first times a non-recursive
 * root NS query to estimate the round trip. For each suffix of the domain it then asks the same
 * server non-recursively to see whether the answer is cached, and if not, asks again recursively
 * and reports the time minus that round trip. getNextLevel and getTotalLevels split the name into
 * those suffixes, and errors are logged while the walk goes on.
 */
package com.solnotia.jdnslib;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class RemoteDnsTrace {
	static Logger log = Logger.getLogger(RemoteDnsTrace.class);
	final static String ROOT_SERVER = "192.5.5.241";
	/**
	 * Per-query timeout in milliseconds for the level queries.
	 */
	final static int TIMEOUT = 3000;

	public static String getTraceFromRoot(String nameServer, String domain, String query_type) {
		String trace = "";
		domain = DnsUtils.getAbsoluteDomain(domain);
		final int total_levels = getTotalLevels(domain);
		// Stays 0 if the root probe fails, in which case the first level's non-recursive time
		// replaces it.
		long root_rtt = 0;
		try {
			Message root_res = constructDNSMessage(false, ".", Type.NS);
			SimpleResolver resolver = new SimpleResolver(nameServer);
			final long root_start = System.currentTimeMillis();
			resolver.send(root_res);
			final long root_stop = System.currentTimeMillis();
			root_rtt = root_stop - root_start;
		} catch (Exception e) {
			log.error("Exception " + e.getMessage());
		}

		for (int i = 0; i <= total_levels; i++) {
			final String next_level = DnsUtils.getAbsoluteDomain(getNextLevel(domain, i));
			int type;
			String query_domain = next_level;
			if (i < total_levels) {
				type = Type.NS;
			} else {
				type = DnsUtils.typeValue(query_type);
				query_domain = domain;
			}
			try {
				SimpleResolver resolver_for_authority = new SimpleResolver(nameServer);
				resolver_for_authority.setTimeout(0, TIMEOUT);

				/*********************
				 * Non-recursive query: answers only if already cached
				 ********************/
				Message query_message = constructDNSMessage(false, query_domain, type);
				long startTime = System.currentTimeMillis();
				Message result_authority = resolver_for_authority.send(query_message);
				long stopTime = System.currentTimeMillis();

				long resolved_time = stopTime - startTime;

				// Keeps the smallest non-recursive time seen as the round-trip estimate.
				if (root_rtt == 0) {
					root_rtt = resolved_time;
				} else {
					root_rtt = Math.min(root_rtt, resolved_time);
				}

				Record[] answers = result_authority.getSectionArray(Section.ANSWER);

				String logstr = "";
				boolean trace_complete = false;
				boolean resolved = false;

				if (answers.length > 0) {
					for (int j = 0; j < answers.length; j++) {
						logstr += answers[j].toString() + "\n";
						// Because type is NS below the last level and any answer counts at the
						// last level, a record of the queried type is enough to set both flags.
						if ((i <= total_levels && answers[j].getType() == Type.NS) || (i == total_levels)) {
							trace_complete = true;
						}
						if (answers[j].getType() == type) {
							resolved = true;
						}
					}
				}

				// A cached answer is reported without a time.
				if (trace_complete && resolved) {
					logstr = "Querying for " + query_domain + " " + Type.string(type) + ": " + "Response cached" + "\n"
							+ logstr + "\n";
					trace += logstr;
				} else {
					/*** Not cached: send a recursive query and time it *******/
					query_message = constructDNSMessage(true, query_domain, type);
					startTime = System.currentTimeMillis();
					result_authority = resolver_for_authority.send(query_message);
					stopTime = System.currentTimeMillis();

					// Subtracts the round trip to approximate the time spent resolving upstream,
					// floored at 0; e.g. 120 ms with a 20 ms round trip reports 100 ms.
					resolved_time = Math.max(0, stopTime - startTime - root_rtt);

					if (result_authority.getHeader().getRcode() == Rcode.SERVFAIL) {
						logstr = "SERVFAIL: Unable to resolve "
								+ result_authority.getQuestion().getName() + " of type "
								+ Type.string(result_authority.getQuestion().getType()) + "\n\n";
						trace += logstr;
					} else if (result_authority.getHeader().getRcode() == Rcode.NXDOMAIN) {
						logstr = "NXDOMAIN: Non-existent domain "
								+ result_authority.getQuestion().getName() + " of type "
								+ Type.string(result_authority.getQuestion().getType()) + "\n\n";
						trace += logstr;
					} else {
						answers = result_authority.getSectionArray(Section.ANSWER);

						logstr = "";
						boolean trace_complete_now = false;
						boolean resolved_now = false;
						if (answers.length > 0) {
							for (int k = 0; k < answers.length; k++) {
								logstr += answers[k].toString() + "\n";
								if ((i <= total_levels && answers[k].getType() == Type.NS)
										|| (i == total_levels)) {
									trace_complete_now = true;
								}
								if (answers[k].getType() == type) {
									resolved_now = true;
								}
							}
						} else {
							logstr += "Empty ANSWER section for " + query_domain + "\n\n";
						}

						// A level whose recursive answer lacks a record of the queried type adds
						// nothing to the report.
						if (trace_complete_now && resolved_now) {
							logstr = "Querying for " + query_domain + " " + Type.string(type)
									+ ": Response time: " + resolved_time + " ms" + "\n" + logstr + "\n";
							trace += logstr;
						}
					}
				}
			} catch (UnknownHostException e) {
				// Failures are logged per level, and the loop moves on to the next level.
				log.error("THREAD_DEBUG: UnknownHostException: " + e.getMessage());
			} catch (SocketTimeoutException e) {
				log.error("THREAD_DEBUG: SocketTimeoutException on " + nameServer + e.getMessage());
			} catch (IOException e) {
				log.error("THREAD_DEBUG: IOException: " + e.getMessage());
			}
		}
		return trace;
	}

	/**
	 * A new Header gets its own ID, and RD is set only for recursive queries; if the name fails to
	 * parse, the error is logged and the message is returned without a question.
	 */
	private static Message constructDNSMessage(boolean isRecursive, String domain, int recordType) {
		Message query = new Message();
		try {
			Header header = new Header();
			if (isRecursive) {
				header.setFlag(Flags.RD);
			}
			query.setHeader(header);
			query.addRecord(Record.newRecord(new Name(domain), recordType, DClass.IN), Section.QUESTION);
		} catch (TextParseException e) {
			log.error(e);
		}
		return query;
	}

	/**
	 * @param domain ends with "."
	 */
	private static String getNextLevel(String domain, int level) {
		if (level == 0) {
			return ".";
		}

		final String[] levels = domain.split("\\.");
		String next_level_domain = "";

		if (level <= levels.length) {
			for (int i = levels.length - level; i < levels.length; i++) {
				next_level_domain += levels[i] + ".";
			}
		} else {
			return "";
		}
		return next_level_domain;
	}

	/**
	 * @param domain ends with "."
	 */
	private static int getTotalLevels(String domain) {
		final String[] levels = domain.split("\\.");
		return levels.length;
	}

	/**
	 * Arguments are the server to query, the name, and an optional type defaulting to A.
	 */
	public static void main(String[] args) {
		if (args.length < 2 || args.length > 3) {
			System.err.println("Usage: RemoteDnsTrace nameserver name [type]");
		} else {
			System.out.println(getTraceFromRoot(args[0], args[1], (args.length > 2) ? args[2] : "A"));
		}
	}
}
