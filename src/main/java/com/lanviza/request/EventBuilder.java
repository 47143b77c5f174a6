/*
 * Collects the string fields and file parts of one outgoing request in the order they were added.
 * A caller such as the screenshot upload fills it and hands it to the client's post.
 */
package com.lanviza.request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of one request, and the files it carries (sent as multipart). Null values are left
 * out.
 */
public class EventBuilder {
    /**
     * Insertion-ordered; putting a key again replaces its value but keeps the key's first
     * position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final List<FilePart> files = new ArrayList<FilePart>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * A null file name or content type is kept as given; only a null key or stream drops the part.
     */
    public void putFile(String key, InputStream stream, String fileName, String contentType) {
        if (key != null && stream != null) {
            files.add(new FilePart(key, stream, fileName, contentType));
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public List<FilePart> getFiles() {
        return files;
    }

    public boolean hasFiles() {
        return !files.isEmpty();
    }

    public static class FilePart {
        public final String key;
        public final InputStream stream;
        public final String fileName;
        public final String contentType;

        FilePart(String key, InputStream stream, String fileName, String contentType) {
            this.key = key;
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }
}
