// Stand-in for the Adyen Java API library (not served): terminals on the LAN are reached by IP
// address, so instead of the host name the terminal certificate's common name is checked: it must
// lie under the domain of the environment's terminal fleet.
package com.adyen.httpclient;

import com.adyen.enums.Environment;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class TerminalLocalAPIHostnameVerifier implements HostnameVerifier {
    private final String fleetDomain;

    public TerminalLocalAPIHostnameVerifier(Environment environment) {
        this.fleetDomain = "." + environment.name().toLowerCase(Locale.ROOT) + ".terminal.adyen.com";
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) return false;
            for (String part : ((X509Certificate) chain[0]).getSubjectX500Principal().getName().split(",")) {
                if (part.startsWith("CN=")) return part.substring(3).toLowerCase(Locale.ROOT).endsWith(fleetDomain);
            }
            return false;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }
}
