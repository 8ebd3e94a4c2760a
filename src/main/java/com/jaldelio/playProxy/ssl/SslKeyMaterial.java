package com.jaldelio.playProxy.ssl;

public class SslKeyMaterial {

    public byte[] keyP12 = null;
    public String password = null;
    public byte[] certificateP12 = null;

    public SslKeyMaterial() {
    }

    public byte[] getKeyP12() {
        return this.keyP12;
    }

    public byte[] getCertificateP12() {
        return this.certificateP12;
    }

    public String getPassword() {
        return this.password;
    }

    public void setKeyP12(byte[] keyP12) {
        this.keyP12 = keyP12;
    }

    public void setCertificateP12(byte[] certificateP12) {
        this.certificateP12 = certificateP12;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
