package com.telmemex.assistant.mobile.market.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A url split into its base and ordered query parameters. Parameter names match ignoring case
 * ("sact" finds "sAct"); values are kept as they stand in the url.
 */
public class UrlBuilder {

    private String base = "";

    private List<String[]> params = new ArrayList<String[]>();

    public UrlBuilder() {
    }

    public UrlBuilder(String url) {
        parseUrl(url);
    }

    /**
     * Replaces the whole content. A null url gives an empty builder.
     */
    public void parseUrl(String url) {
        base = "";
        params.clear();
        if (url == null) {
            return;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            base = url;
            return;
        }
        base = url.substring(0, q);
        parseUrlAppend(url.substring(q + 1));
    }

    /**
     * Merges a "k=v&k2=v2" query; its values replace those already present.
     */
    public void parseUrlAppend(String query) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                putParam(pair, "");
            } else {
                putParam(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /**
     * Joins the path to the base with exactly one "/".
     */
    public UrlBuilder appendPath(String path) {
        if (path == null || path.length() == 0) {
            return this;
        }
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = path.startsWith("/");
        if (slashEnd && slashStart) {
            base = base + path.substring(1);
        } else if (slashEnd || slashStart || base.length() == 0) {
            base = base + path;
        } else {
            base = base + "/" + path;
        }
        return this;
    }

    private int indexOf(String name) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i)[0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets or replaces a parameter. The value goes into the url as given.
     */
    public void putParam(String name, String value) {
        int i = indexOf(name);
        if (i >= 0) {
            params.get(i)[1] = value;
        } else {
            params.add(new String[] { name, value });
        }
    }

    public void putIntParam(String name, int value) {
        putParam(name, String.valueOf(value));
    }

    /**
     * The value as it stands in the url, or null when absent.
     */
    public String getRawParam(String name) {
        int i = indexOf(name);
        return i >= 0 ? params.get(i)[1] : null;
    }

    /**
     * The url-decoded value, or null when absent.
     */
    public String getParam(String name) {
        String raw = getRawParam(name);
        if (raw == null) {
            return null;
        }
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return raw;
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    public int getIntParam(String name, int defaultValue) {
        try {
            return Integer.parseInt(getRawParam(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean hasParam(String name) {
        return indexOf(name) >= 0;
    }

    /**
     * Removes the parameter; nothing happens when it is absent.
     */
    public void removeParamIfExists(String name) {
        int i;
        while ((i = indexOf(name)) >= 0) {
            params.remove(i);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(base);
        for (int i = 0; i < params.size(); i++) {
            String[] p = params.get(i);
            sb.append(i == 0 ? (base.indexOf('?') < 0 ? "?" : "&") : "&");
            sb.append(p[0]).append('=').append(p[1] == null ? "" : p[1]);
        }
        return sb.toString();
    }
}
