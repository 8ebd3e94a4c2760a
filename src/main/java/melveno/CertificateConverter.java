package melveno;

import java.security.cert.X509Certificate;

/**
 * Declares one operation that maps an X509Certificate to an X509Certificate.
 */
public interface CertificateConverter {
  X509Certificate convert(X509Certificate certificate);
}
