/*
 * Declares native methods that supply key material as two strings and a byte array.
 */
package com.jaldelio.playProxy;

class LocalKeyParser {
    public LocalKeyParser() {
    }

    public native String getKeyHttps();
    public native String getKeyHttp();
    public native byte[] getKey();

}
