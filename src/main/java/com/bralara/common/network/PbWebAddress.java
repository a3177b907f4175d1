package com.bralara.common.network;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address parsed from what a user typed, e.g. "Example.com:80/a" becomes "http://example.com/a". A missing
 * scheme is taken as http; scheme and host are lower-cased; the scheme's default port is left out; an empty path
 * becomes "/".
 */
public class PbWebAddress {

    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?(\\[[0-9a-fA-F:.]+\\]|[^/?#:\\[\\]]+)(?::(\\d*))?([/?#].*)?$");

    private final String mScheme;
    private final String mUserInfo;
    private final String mHost;
    private final int mPort;
    private final String mPath;

    /**
     * @throws IllegalArgumentException if the text is not a web address.
     */
    public PbWebAddress(String address) {
        final Matcher m = ADDRESS.matcher(address.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a web address: " + address);
        }
        mScheme = (m.group(1) == null) ? "http" : m.group(1).toLowerCase(Locale.US);
        mUserInfo = m.group(2);
        mHost = m.group(3).toLowerCase(Locale.US);
        mPort = (m.group(4) == null || m.group(4).isEmpty()) ? -1 : Integer.parseInt(m.group(4));
        final String rest = (m.group(5) == null) ? "" : m.group(5);
        mPath = rest.startsWith("/") ? rest : "/" + rest;
    }

    /**
     * The url; or, when the Java system property bralara.server is set, the url's path with that setting's scheme and
     * authority instead.
     */
    public static String onServerSetting(String url) {
        final String server = System.getProperty("bralara.server");
        return (server == null) ? url : URI.create(server).resolve(URI.create(url).getRawPath()).toString();
    }

    @Override
    public String toString() {
        final boolean isDefaultPort = (mPort == -1) || ("http".equals(mScheme) && mPort == 80)
                || ("https".equals(mScheme) && mPort == 443);
        return mScheme + "://" + ((mUserInfo == null) ? "" : mUserInfo + "@") + mHost
                + (isDefaultPort ? "" : ":" + mPort) + mPath;
    }
}
