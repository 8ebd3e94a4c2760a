/*
 * Checks server certificate chains against a supplied key store first and the platform's default
 * trust store second, then requires the leaf to be within its validity period. Setting
 * PlayerConfig.validateCertificates to false turns the check off entirely. Client chains are
 * accepted without checks. Helper methods match subject and issuer names to find a root, parent or
 * child certificate and to reorder a chain from leaf to root.
 */
package com.jaldelio.playProxy.ssl;

import com.jaldelio.playProxy.PlayerConfig;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ChainTrustManager implements X509TrustManager
{
	public final X509TrustManager defaultTrustManager;
	public final KeyStore keyStore;
	private final X509TrustManager keyStoreTrustManager;

	/**
	 * A null key store gives the platform's default trust anchors and the given store gives the
	 * app's own; only the first manager from each factory is kept.
	 */
	public ChainTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		this.keyStore = keyStore;
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
		trustManagerFactory.init((KeyStore) null);
		this.defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		TrustManagerFactory keyStoreTrustManagerFactory = TrustManagerFactory.getInstance("X509");
		keyStoreTrustManagerFactory.init(keyStore);
		this.keyStoreTrustManager = (X509TrustManager) keyStoreTrustManagerFactory.getTrustManagers()[0];
	}

	/**
	 * Returns the first certificate, in list order, whose issuer matches no subject in the list or
	 * whose found parent is itself, i.e. self-signed; returns null when every certificate has a
	 * different parent.
	 */
	public final X509Certificate findRootCertificate(List<X509Certificate> certificates)
	{
		for(X509Certificate certificate : certificates)
		{
			final X509Certificate parent = findParentCertificate(certificate, certificates);
			if(parent == null || parent.equals(certificate))
			{
				return certificate;
			}
		}
		return null;
	}

	/**
	 * Returns the first other certificate whose issuer equals this certificate's subject, or null.
	 */
	public final X509Certificate findChildCertificate(X509Certificate certificate, List<X509Certificate> certificates)
	{
		for(X509Certificate cert : certificates)
		{
			final Principal principal = certificate.getSubjectDN();
			if(cert.getIssuerDN().equals(principal) && !cert.equals(certificate))
			{
				return cert;
			}
		}
		return null;
	}

	/**
	 * Returns the first certificate whose subject equals this one's issuer; for a self-signed
	 * certificate this can be the certificate itself.
	 */
	public final X509Certificate findParentCertificate(X509Certificate certificate, List<X509Certificate> certificates)
	{
		for(X509Certificate parentCertificate : certificates)
		{
			if(parentCertificate.getSubjectDN().equals(certificate.getIssuerDN()))
			{
				return parentCertificate;
			}
		}
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if(!PlayerConfig.validateCertificates)
		{
			return;
		}
		// An empty chain or auth type raises IllegalArgumentException rather than
		// CertificateException.
		if(chain == null || chain.length == 0)
		{
			throw new IllegalArgumentException("parameter is not used");
		}
		if(authType == null || authType.length() == 0)
		{
			throw new IllegalArgumentException("parameter is not used");
		}
		// A chain the app's key store rejects is retried against the default trust store, and that
		// check's CertificateException propagates.
		try
		{
			keyStoreTrustManager.checkServerTrusted(chain, authType);
		}
		catch(CertificateException e)
		{
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
		try
		{
			// Only the leaf, chain[0], is checked for its validity period; a failure is rethrown
			// as CertificateException.
			chain[0].checkValidity();
		}
		catch(Exception e)
		{
			throw new CertificateException("Certificate not valid or trusted: " + e.toString());
		}
	}

	public final X509Certificate[] buildCertificateChain(X509Certificate[] certificates)
	{
		X509Certificate[] sortedArray = new X509Certificate[certificates.length];

		List<X509Certificate> certificateList = Arrays.asList(certificates);
		int index = certificates.length - 1;
		X509Certificate root = findRootCertificate(certificateList);
		sortedArray[index] = root;
		X509Certificate child = root;
		while ((child = findChildCertificate(child, certificateList)) != null && index > 0)
		{
			sortedArray[--index] = child;
		}

		return sortedArray;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		// Advertises no accepted issuers.
		return new X509Certificate[0];
	}
}
