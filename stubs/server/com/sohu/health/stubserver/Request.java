/*
 * Replacement server for the app's backend (stubs/): one HTTP request as the handlers see it.
 * Written for this project; not the backend's code.
 */
package com.sohu.health.stubserver;

import java.util.HashMap;
import java.util.Map;

public final class Request {

    /** A file part of a multipart body. */
    public static final class FilePart {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    public final String path;
    final Map<String, String> pathParams = new HashMap<>();
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> parts = new HashMap<>();
    final Map<String, FilePart> files = new HashMap<>();
    byte[] body = new byte[0];

    Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    /** The value of {name} in the route's pattern. */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    /** A text part of a multipart or url-encoded body, or null. */
    public String part(String name) {
        return parts.get(name);
    }

    /** A file part (one with a file name) of a multipart body, or null. */
    public FilePart file(String name) {
        return files.get(name);
    }

    /** A text value from the query or the body. */
    public String param(String name) {
        String value = query.get(name);
        return value != null ? value : parts.get(name);
    }

    public byte[] body() {
        return body;
    }
}
