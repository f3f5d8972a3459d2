/*
 * Stand-in for the phone platform's Java installer API (com.nokia.mid.impl.jms.core): the JAR of
 * an application, read whole, with its manifest.
 */
package com.nokia.mid.impl.jms.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.nokia.mid.impl.jms.file.File;

public class JARFile {

    final byte[] bytes;
    private final String url;
    String mimeType = "application/java-archive";

    /** Reads the JAR file at a native path. */
    public JARFile(String path) throws IOException {
        this.bytes = Files.readAllBytes(File.toHost(path).toPath());
        this.url = path;
    }

    /** Reads the JAR from the stream (a download from url). */
    public JARFile(InputStream in, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        this.bytes = out.toByteArray();
        this.url = url;
    }

    /**
     * A descriptor made from the manifest, with the JAR's URL and size; null without a manifest.
     */
    public JADFile createJAD() {
        Hashtable manifest = getManifest();
        if (manifest == null) {
            return null;
        }
        manifest.put("MIDlet-Jar-URL", url);
        manifest.put("MIDlet-Jar-Size", String.valueOf(bytes.length));
        return new JADFile(manifest);
    }

    /** The type the JAR arrived as (a plain JAR, or one in a DRM message or container). */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The manifest's attributes; null when this is no JAR or has no manifest. */
    Hashtable getManifest() {
        byte[] manifest = readEntry(bytes, "META-INF/MANIFEST.MF");
        return manifest == null ? null : JADFile.parse(new String(manifest, StandardCharsets.UTF_8));
    }

    /** An entry of a JAR; null when it is missing or the data is no JAR. */
    static byte[] readEntry(byte[] jar, String name) {
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar));
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int count; (count = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                    return out.toByteArray();
                }
            }
        } catch (IOException e) {
        }
        return null;
    }
}
