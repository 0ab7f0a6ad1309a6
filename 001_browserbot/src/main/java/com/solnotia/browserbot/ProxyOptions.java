/*
 * Holds the proxy host, port, optional credentials and bypass list, built from raw strings. The
 * getters annotated for the LogView JSON view write the username and password as asterisks.
 */
package com.solnotia.browserbot;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

public class ProxyOptions {
    
    public static class ProxyAuth {
        public String username;
        public String password;
        
        public ProxyAuth(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @JsonView(LogView.class)
        @JsonGetter("username")
        public String getMaskedUsername() {
            // Gives "*****" when set and null when null or empty, so the output shows only whether
            // a value exists.
            return !Strings.isNullOrEmpty(username) ? "*****" : null;
        }

        @JsonView(LogView.class)
        @JsonGetter("password")
        public String getMaskedPassword() {
            return !Strings.isNullOrEmpty(password) ? "*****" : null;
        }
    }
    
    public String host;
    public Integer port;
    public ProxyAuth proxyAuth;
    public List<String> bypassList;

    public ProxyOptions() {}

    public ProxyOptions(String host, Integer port, String username, String password, String bypassList) {
        // Host and port are stored only together. A host containing a colon, like an IPv6 literal,
        // is wrapped in brackets, e.g. "::1" becomes "[::1]".
        if (host != null && port != null) {
            if (host.contains(":")) {
                this.host = "[" + host + "]";
            } else {
                this.host = host;
            }

            
            this.port = port;
        }
        
        // Credentials are kept only when the username is non-empty; the password may be null.
        if (username != null && !username.isEmpty()) {
            this.proxyAuth = new ProxyAuth(username, password);
        }
        
        // The list is ";"-separated, e.g. "a.com;b.com" gives two entries. Arrays.asList makes the
        // list fixed-size.
        if (bypassList != null && !bypassList.isEmpty()) {
            this.bypassList = Arrays.asList(bypassList.split(";"));
        }
    }
}
