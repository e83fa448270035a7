// Stand-in for Chromium's URL type (the content shell's engine, not served): a parsed URL.
package org.chromium.url;

import java.net.URI;

public final class GURL {
    private final String spec;
    private final URI uri;

    public GURL(String spec) {
        this.spec = spec == null ? "" : spec;
        URI parsed;
        try {
            parsed = new URI(this.spec);
            if (parsed.getScheme() == null) parsed = null;
        } catch (Exception e) {
            parsed = null;
        }
        this.uri = parsed;
    }

    public boolean isValid() {
        return uri != null;
    }

    public boolean isEmpty() {
        return spec.isEmpty();
    }

    public String getScheme() {
        return uri == null ? "" : uri.getScheme();
    }

    public String getHost() {
        return uri == null || uri.getHost() == null ? "" : uri.getHost();
    }

    /** The port the URL names, or "" when it names none. */
    public String getPort() {
        return uri == null || uri.getPort() < 0 ? "" : Integer.toString(uri.getPort());
    }

    @Override
    public String toString() {
        return spec;
    }
}
