/*
 * Holds the host, path, headers and byte body of one collector request, adding a JSON content type
 * by default and optionally deflating the body. encode turns a log batch into body text, and the
 * String constructor turns that text into UTF-8 bytes. deflateRequestBody then replaces the body
 * with compressed bytes and adds the matching header.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.DeflaterOutputStream;

import kotlin.jvm.internal.Reflection;

import org.json.JSONArray;

public final class HttpRequest {
    public static final Charset charset = Charset.forName("utf-8");
    public static final String tag = Reflection.getOrCreateKotlinClass(HttpRequest.class).getSimpleName();
    public final String urlHost;
    public final String urlPath;
    public final Map<String, String> headerFields;
    public byte[] body;
    /**
     * Fixed by the constructor: 30 s to connect, 10 s to read.
     */
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;

    public HttpRequest(String urlHost, String urlPath, Map<String, String> headerFields, byte[] body) {
        this.connectTimeoutMillis = 30000;
        this.readTimeoutMillis = 10000;

        Objects.requireNonNull(urlHost, "urlHost");
        Objects.requireNonNull(urlPath, "urlPath");
        // A null map gets a fresh LinkedHashMap; a given map is kept and changed in place, so the
        // caller's map gains any added headers.
        if (headerFields == null) {
            headerFields = new LinkedHashMap<>();
        }

        // A Content-Type already set by the caller is kept as is.
        if (!headerFields.containsKey("Content-Type")) {
            headerFields.put("Content-Type", "application/json; charset=UTF-8");
        }

        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.headerFields = headerFields;
        this.body = body;
    }

    public HttpRequest(String urlHost, String urlPath, Map<String, String> headerFields, String jsonString) {
        // A null string gives a null body, which toString reports as length 0.
        this(urlHost, urlPath, headerFields, jsonString != null ? jsonString.getBytes(charset) : null);
    }

    /**
     * The post body text of a batch of logs.
     */
    public static String encode(JSONArray logs) {
        return logs.toString();
    }

    /**
     * Compresses the body in place (zlib deflate) and marks it with Content-Encoding.
     */
    public void deflateRequestBody() throws IOException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources finishes the zlib stream; reading the buffer
        // before the close would give truncated data.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(body);
        }
        body = compressed.toByteArray();
        // Each call compresses the current body again, and put overwrites the header value.
        headerFields.put("Content-Encoding", "deflate");
    }

    @Override
    public String toString() {
        return "HttpRequest{url=" + urlHost + urlPath + ", headerFields=" + headerFields + ", body.length=" + (this.body != null ? this.body.length : 0) + '}';
    }
}
