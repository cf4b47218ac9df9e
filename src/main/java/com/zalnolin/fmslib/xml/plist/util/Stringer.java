package com.zalnolin.fmslib.xml.plist.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream's UTF-8 text into a StringBuilder, with a separator after each line.
 */
public class Stringer {
    private final StringBuilder builder;

    public Stringer(StringBuilder builder) {
        this.builder = builder;
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    /** Reads the whole stream (and closes it), putting lineSeparator after each line. */
    public static Stringer convert(InputStream inputStream, String lineSeparator) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append(lineSeparator);
            }
        }
        return new Stringer(builder);
    }
}
