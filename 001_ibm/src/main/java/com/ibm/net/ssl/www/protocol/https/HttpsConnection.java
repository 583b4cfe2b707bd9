/*
 * Adapts an HTTPS URL connection so its response headers live in a HeaderCollection that
 * subclasses fill in. Every header getter, and getContentLength, first calls getInputStream, which
 * connects the subclass; if that throws, they return null or -1 instead of propagating. Content
 * type and length are resolved lazily and cached in fields, so later calls reuse the first result.
 * Request properties go into the same collection and are rejected once connected.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

abstract class HttpsConnection extends URLConnection {

    private String contentType;

    /**
     * Stays negative until a value is parsed or set; getContentLength retries parsing on each call
     * while it is negative.
     */
    private int contentLength = -1; // -1 for "unknown"

    protected HeaderCollection headers = new HeaderCollection();

    public HttpsConnection(URL url) {
        super(url);
    }

    public HeaderCollection getHeaders() {
        return this.headers;
    }

    public void setHeaders(HeaderCollection headers) {
        this.headers = headers;
    }

    public void setRequestProperty(String key, String value) {

        // Once connected the headers are treated as response headers, so edits are refused with an
        // Error rather than an IOException.
        if (connected) throw new IllegalAccessError(decode(""));
        if (key == null) throw new NullPointerException(decode(""));

        headers.set(key, value);
    }

    public String getHeaderField(String name) {

        try {
            getInputStream();
        } catch (Exception e) {
            return null;
        }

        return (headers == null ? null : headers.findValue(name));
    }

    public String getHeaderFieldKey(int n) {

        try {
            getInputStream();
        } catch (Exception e) {
            return null;
        }

        // The field is copied into a local so the null check and the lookup use the same reference
        // even if setHeaders runs in between.
        HeaderCollection headers = this.headers;
        return (headers == null ? null : headers.getKey(n));
    }

    public String getHeaderField(int n) {

        try {
            getInputStream();
        } catch (Exception e) {
            return null;
        }

        HeaderCollection headers = this.headers;
        return (headers == null ? null : headers.getValue(n));
    }

    public String getContentType() {

        // An explicit setContentType value or an earlier result is reused; a fresh lookup happens
        // only while the field is null.
        if (contentType == null) {
            contentType = getHeaderField(decode(""));
        }
        if (contentType == null) {

            String s = null;
            try {
                s = URLConnection.guessContentTypeFromStream(getInputStream());
            } catch (IOException e) {
            }

            // s1 is only consulted to decide whether the guessed type s may be kept.
            String s1 = headers.findValue(decode(""));

            if (s != null) {

            } else if ((s = headers.findValue(decode(""))) != null) {

            } else if (url.getFile().endsWith("")) {
                s = decode("");
            } else {
                s = URLConnection.guessContentTypeFromName(url.getFile());
            }

            // The guessed type wins only when s1 is absent or matches one of three fixed values
            // case-insensitively; otherwise a fixed fallback is cached.
            if (s != null
                    && (s1 == null
                            || s1.equalsIgnoreCase(decode(""))
                            || s1.equalsIgnoreCase(decode(""))
                            || s1.equalsIgnoreCase(decode("")))) {
                contentType = s;
            } else {
                contentType = decode("");
            }
        }

        return contentType;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public int getContentLength() {

        try {
            getInputStream();
        } catch (Exception e) {
            return -1;
        }

        if (contentLength < 0) {
            // A missing header passes null to parseInt, and a non-numeric value also throws; both
            // leave the field at -1. Example: a header value of 512 caches 512.
            try {
                contentLength = Integer.parseInt(headers.findValue(decode("")));
            } catch (Exception e) {
            }
        }

        return contentLength;
    }

    protected void setContentLength(int length) {
        contentLength = length;
    }

    public boolean hasNoQuery() {
        // Example: a file part of /a?b=1 has '?' at index 2, so this returns false.
        return (url.getFile().indexOf('?') < 0);
    }

    public void clearUrl() {
        // hasNoQuery and the name-based content-type branch read url, so they need it to be
        // non-null.
        url = null;
    }

    // Decodes an obfuscated string with a repeating 5-character XOR key.
    private static String decode(String encoded) {
        int length;
        char[] chars;
        if ((length = (chars = encoded.toCharArray()).length) > 0) {
            for (int i = 0; i < length; ) {
                char[] buf;
                int c = (buf = chars)[i];
                int key;
                // The key cycles with period five: index 7 uses the key for position 7 % 5 = 2.
                switch (i % 5) {
                    case 0:
                        key = 'v';
                        break;
                    case 1:
                        key = 'S';
                        break;
                    case 2:
                        key = '9';
                        break;
                    case 3:
                        key = 'k';
                        break;
                    default:
                        key = 'V';
                        break;
                }
                // XOR is its own inverse, so applying this to its own output returns the input; an
                // empty input gives an empty string.
                buf[i++] = (char) (c ^ key);
            }
        }

        return new String(chars);
    }
}
