/*
 * Hostname verifier that accepts every host name for any session by returning true.
 */
package com.jaldelio.playProxy.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier
{
	@Override
	public boolean verify(String host, SSLSession session)
	{
		return true;
	}
}
