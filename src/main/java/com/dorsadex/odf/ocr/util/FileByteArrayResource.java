/*
 * Wraps a byte array as a Spring resource that also reports a file name; the String constructor
 * encodes the text as UTF-8 first.
 */
package com.dorsadex.odf.ocr.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.core.io.ByteArrayResource;

public class FileByteArrayResource extends ByteArrayResource {
    private final byte[] content;
    private final String fileName;

    public FileByteArrayResource(byte[] content, String fileName) {
        super(content);
        // Both arguments must be non-null, or construction fails.
        this.content = Objects.requireNonNull(content);
        this.fileName = Objects.requireNonNull(fileName);
    }

    public FileByteArrayResource(String content, String fileName) {
        this(content.getBytes(StandardCharsets.UTF_8), fileName);
    }

    @Override
    public String getFilename() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileByteArrayResource that = (FileByteArrayResource) o;
        // Two instances are equal when their bytes and file names match; the superclass's equality
        // is not consulted.
        return Arrays.equals(content, that.content) &&
                fileName.equals(that.fileName);
    }

    @Override
    public int hashCode() {
        // The hash mixes the file name with only the content length, so equal instances, which
        // have equal bytes and therefore equal lengths, hash alike.
        int result = Objects.hash(fileName);
        result = 29 * result + byte[].class.hashCode() * content.length;
        return result;
    }
}
