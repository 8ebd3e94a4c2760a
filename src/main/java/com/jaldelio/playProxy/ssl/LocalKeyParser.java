/*
 * Declares three native string getters whose bodies live in native code.
 */
package com.jaldelio.playProxy.ssl;

class LocalKeyParser {

    public LocalKeyParser() {
    }

    public native String getKeyP12();

    public native String getCertificateP12();

    public native String getCertificateCA();

}
