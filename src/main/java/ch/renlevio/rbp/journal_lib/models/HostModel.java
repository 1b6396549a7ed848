/*
 * Serializable description of a host: a display name, a URL and a development flag.
 */
package ch.renlevio.rbp.journal_lib.models;

import java.io.Serializable;

public class HostModel implements Serializable {
    private String name = null;
    private String url = null;
    private boolean isDevelopment = false;

    /**
     * Leaves name and URL null and the development flag false.
     */
    public HostModel() {};
    public HostModel(String name, String url) {
        // The two-argument form marks the host as non-development.
        this(name, url, false);
    }

    public HostModel(String name, String url, boolean isDevelopment) {
        // Values go through the setters, so a null name or URL is stored as given.
        this();
        setName(name);
        setURL(url);
        setIsDevelopment(isDevelopment);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setIsDevelopment(boolean isDevelopment) {
        this.isDevelopment = isDevelopment;
    }

    public boolean getIsDevelopment() {
        return isDevelopment;
    }
}
