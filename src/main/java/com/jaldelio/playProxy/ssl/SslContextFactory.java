/*
 * Builds a TLS SSLContext for mutual authentication. createSslContext unlocks the PKCS12 bytes
 * into client key managers, and puts the single CA certificate into its own key store.
 * ChainTrustManager checks servers against that store and then the platform store.
 */
package com.jaldelio.playProxy.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import util.StringUtils;

/**
 * Creates SSL contexts from a PKCS12 key store and a CA certificate.
 */
public class SslContextFactory
{

	public static SslContextFactory instance;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static SslContextFactory getInstance()
	{
		if (instance == null)
		{
			instance = new SslContextFactory();
		}
		return instance;
	}

	/**
	 * Parses one X.509 certificate from the bytes and stores it in an empty key store of the
	 * platform default type. Its subject distinguished name is used as the alias, and only the
	 * first certificate in the bytes is read.
	 */
	public final KeyStore loadCertificateKeyStore(byte[] trustCertificateBytes) throws Exception
	{
		InputStream trustCertificateBytesIS = null;
		try
		{
			// Get trust certificate
			trustCertificateBytesIS = new ByteArrayInputStream(trustCertificateBytes);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			Certificate trustCertificate = certificateFactory.generateCertificate(trustCertificateBytesIS);
			String trustCertificateAlias = ((X509Certificate) trustCertificate).getSubjectX500Principal().getName();

			// Init key store
			KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null) creates an empty store; entries can only be set after this.
			trustKeyStore.load(null);
			trustKeyStore.setCertificateEntry(trustCertificateAlias, trustCertificate);
			return trustKeyStore;
		}
		finally
		{
			if (trustCertificateBytesIS != null)
			{
				try
				{
					trustCertificateBytesIS.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Loads PKCS12 bytes with the password. A null password throws NullPointerException from
	 * toCharArray, and a wrong password makes load throw.
	 */
	public final KeyStore loadPkcs12KeyStore(byte[] certificateBytes, String password) throws Exception
	{
		InputStream certificateBytesIS = null;
		try
		{
			// Get certificate

			certificateBytesIS = StringUtils.toInputStream(certificateBytes);
			KeyStore trustKeyStore = KeyStore.getInstance("PKCS12");
			trustKeyStore.load(certificateBytesIS, password.toCharArray());
			return trustKeyStore;
		}
		finally
		{
			if (certificateBytesIS != null)
			{
				try
				{
					certificateBytesIS.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
	}

	public SSLContext createSslContext(byte[] keyBytes, String password, byte[] ca) throws Exception
	{

		// Init certificate key store
		KeyStore certificateKeyStore = loadPkcs12KeyStore(keyBytes, password);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		// The same password unlocks both the store and its private keys.
		keyManagerFactory.init(certificateKeyStore, password.toCharArray());
		KeyManager[] clientKeyManagers = keyManagerFactory.getKeyManagers();

		// Init trust management
		KeyStore caKeyStore = loadCertificateKeyStore(ca);
		TrustManager[] trustManagers = new TrustManager[]{
				new ChainTrustManager(caKeyStore)
		};

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider choose its default source.
		sslContext.init(clientKeyManagers, trustManagers, null);

		return sslContext;
	}
}
