/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud;

import java.util.UUID;

/** Keeps its bytes in memory; the url, given when an object holding the file is saved, names them on this machine. */
public class AVFile {

    private final String name;
    private final byte[] data;
    private String url;

    public AVFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    void upload() {
        if (url == null) {
            url = "http://localhost/files/" + UUID.randomUUID() + "/" + name;
        }
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return data.length;
    }

    public String getOriginalName() {
        return name;
    }
}
