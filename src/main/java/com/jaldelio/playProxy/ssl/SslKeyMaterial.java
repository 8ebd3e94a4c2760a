/*
 * Mutable holder for a PKCS12 key, its password and a CA certificate, matching the three arguments
 * of SslContextFactory.createSslContext. Fields start null, and the getters return the stored
 * arrays directly rather than copies.
 */
package com.jaldelio.playProxy.ssl;

public class SslKeyMaterial {

    public byte[] keyP12 = null;
    public String password = null;
    public byte[] caCertificate = null;

    public SslKeyMaterial() {
    }

    public byte[] getKeyP12() {
        return this.keyP12;
    }

    public byte[] getCaCertificate() {
        return this.caCertificate;
    }

    public String getPassword() {
        return this.password;
    }

    public void setKeyP12(byte[] keyP12) {
        this.keyP12 = keyP12;
    }

    public void setCaCertificate(byte[] caCertificate) {
        this.caCertificate = caCertificate;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
