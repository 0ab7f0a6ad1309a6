/*
 * Carries the per-run options sent to the extension: proxy settings, main-frame credentials, extra
 * headers and a user agent. The five-argument constructor stores only meaningful inputs, leaving
 * the rest null. Jackson writes every property, nulls included. The credentials also have masked
 * getters, kept in LogView, for the logged form of the message.
 */
package com.solnotia.browserbot;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.base.Strings;

import java.util.Map;

@SuppressWarnings("UnusedDeclarations")
@JsonInclude(JsonInclude.Include.ALWAYS)
public class EyebrowBotOptions {

    private ProxyOptions proxyOptions;
    private AuthInfo mainFrameAuth;
    private Map<String, String> mainFrameHeaders;
    private String customUserAgent;

    public EyebrowBotOptions() {
    }

    /**
     * A null or empty user agent leaves customUserAgent null. A null or empty username means no
     * AuthInfo at all, even when a password is given, so hasMainFrameAuth is false. A null or
     * empty header map is stored as null, and a non-empty one is kept by reference.
     */
    public EyebrowBotOptions(ProxyOptions proxyOptions, String username, String password,
                             Map<String,String> headers, String userAgent) {
        this.proxyOptions = proxyOptions;

        if (!Strings.isNullOrEmpty(userAgent)) {
            customUserAgent = userAgent;
        }

        if (!Strings.isNullOrEmpty(username)) {
            mainFrameAuth = new AuthInfo(username, password);
        }

        if (headers != null && !headers.isEmpty()) {
            mainFrameHeaders = headers;
        }
    }

    public ProxyOptions getProxyOptions() {
        return proxyOptions;
    }

    public AuthInfo getMainFrameAuth() {
        return mainFrameAuth;
    }

    public Map<String, String> getMainFrameHeaders() {
        return mainFrameHeaders;
    }

    public String getCustomUserAgent() {
        return customUserAgent;
    }

    public boolean hasMainFrameAuth() {
        return mainFrameAuth != null;
    }

    public static class AuthInfo {
        private String username;
        private String password;

        public AuthInfo(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() { return username; }

        public String getPassword() { return password; }

        @JsonGetter("username")
        @JsonView(LogView.class)
        public String getMaskedUsername() {
            return !Strings.isNullOrEmpty(username) ? "*****" : null;
        }

        @JsonGetter("password")
        @JsonView(LogView.class)
        public String getMaskedPassword() {
            return !Strings.isNullOrEmpty(password) ? "*****" : null;
        }

    }
}
