/*
 * Checks that a TLS peer's certificate names the host being connected to, in the form of a
 * javax.net.ssl HostnameVerifier. verify takes the first peer certificate and passes it to
 * verifyHostname. Hosts that HostnameUtils.isIpAddress accepts are matched exactly against
 * IP-address subject alternative names, and all others against DNS-name alternative names, which
 * may carry one leading wildcard label. Only subject alternative names are read, never the subject
 * common name.
 */
package melveno;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import dd.HostnameUtils;

public final class CertHostnameVerifier implements HostnameVerifier {
  /**
   * These are the general-name type codes that getSubjectAlternativeNames reports for DNS names
   * and for IP addresses.
   */
  public static final int DNS_NAME_TYPE = 2;
  public static final int IP_ADDRESS_TYPE = 7;
  public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();

  /**
   * Checks only the first peer certificate. SSLPeerUnverifiedException is an SSLException, so an
   * unauthenticated session yields false.
   */
  @Override
  public boolean verify(String host, SSLSession session) {
    try {
      Certificate[] certs = session.getPeerCertificates();
      X509Certificate x509 = (X509Certificate) certs[0];
      return verifyHostname(host, x509);
    } catch (SSLException e) {
      return false;
    }
  }

  public boolean verifyHostname(String host, X509Certificate certificate) {
    if (HostnameUtils.isIpAddress(host)) {
      return verifyIpAddress(host, certificate);
    } else {
      return verifyDnsName(host, certificate);
    }
  }

  /**
   * Each alternative-name entry is a list of a type code and a value. Entries shorter than two,
   * with a null type or value, or of another type are skipped. A certificate with no alternative
   * names, or one that fails to parse, gives an empty list.
   */
  public static List<String> getSubjectNamesOfType(
          X509Certificate certificate, int nameType) {
    List<String> names = new ArrayList<String>();
    try {
      Collection<List<?>> altNameLists = certificate.getSubjectAlternativeNames();
      if (altNameLists == null) {
        return Collections.emptyList();
      }
      for (List<?> altName : altNameLists) {
        if (altName != null && altName.size() >= 2) {
          Integer type = (Integer) altName.get(0);
          if (type != null && type == nameType) {
            String name = (String) altName.get(1);
            if (name != null) {
              names.add(name);
            }
          }
        }
      }
      return names;
    } catch (CertificateParsingException e) {
      return Collections.emptyList();
    }
  }

  /**
   * IP-address names come first in the result, followed by DNS names, in a list sized up front for
   * both.
   */
  public static List<String> getAllSubjectNames(X509Certificate certificate) {
    List<String> subjectAltNamesIp = getSubjectNamesOfType(certificate, IP_ADDRESS_TYPE);
    List<String> subjectAltNamesDns = getSubjectNamesOfType(certificate, DNS_NAME_TYPE);
    
    List<String> subjectAltNames = new ArrayList<String>(
            subjectAltNamesIp.size() + subjectAltNamesDns.size());
    subjectAltNames.addAll(subjectAltNamesIp);
    subjectAltNames.addAll(subjectAltNamesDns);
    return subjectAltNames;
  }

  /**
   * Compares text only, ignoring letter case, so the host and the certificate entry must be
   * written in the same form.
   */
  public final boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
    List<String> subjectAltNames = getSubjectNamesOfType(certificate, IP_ADDRESS_TYPE);
    
    int subjectAltNamesSIze = subjectAltNames.size();
    for (int i = 0; i < subjectAltNamesSIze; ++i) {
      if (ipAddress.equalsIgnoreCase(subjectAltNames.get(i))) {
        return true;
      }
    }
    return false;
  }

  public final boolean verifyDnsName(String host, X509Certificate certificate) {
    // The host is lowercased here because matchHostPattern lowercases only the pattern.
    host = host.toLowerCase(Locale.US);
    List<String> subjectAltNames = getSubjectNamesOfType(certificate, DNS_NAME_TYPE);
    for (String cn : subjectAltNames) {
      if (matchHostPattern(host, cn)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lowercases only the pattern; callers other than verifyDnsName must pass a lowercase host.
   * Empty names, names with a leading dot and names ending in ".." never match.
   */
  public boolean matchHostPattern(String host, String pattern) {
    if (host == null || host.length() == 0 || host.startsWith(".") || host.endsWith("..")) {
      return false;
    }
    if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern
            .endsWith("..")) {
      return false;
    }
    // A trailing dot is added to both, so "example.com" and "example.com." compare equal.
    if (!host.endsWith(".")) {
      host += '.';
    }
    if (!pattern.endsWith(".")) {
      pattern += '.';
    }
    pattern = pattern.toLowerCase(Locale.US);
    if (!pattern.contains("*")) {
      return host.equals(pattern);
    }
    // Only a single leading "*." wildcard label is accepted
    if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
      return false;
    }
    // Host "example.com." (12 characters) is shorter than pattern "*.example.com." (14), so a
    // wildcard never matches the bare parent domain.
    if (host.length() < pattern.length()) {
      return false;
    }
    // A bare "*" becomes "*." above and is rejected here, so a wildcard alone matches nothing.
    if ("*.".equals(pattern)) {
      return false;
    }
    String suffix = pattern.substring(1);
    if (!host.endsWith(suffix)) {
      return false;
    }
    // The wildcard must not match across a label boundary
    int suffixStartIndexInHost = host.length() - suffix.length();
    if (suffixStartIndexInHost > 0 && host.lastIndexOf('.', suffixStartIndexInHost - 1) != -1) {
      return false;
    }
    return true;
  }
}
