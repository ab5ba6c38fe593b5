package com.lanvino.common.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** execution flow
    TLS client requests secure http connection to a website
    And requests website to authenticate itself by providing certificates
    When the web server sends its certificate to your client, the client extracts the public key from the rootCA (example: verisign) and attempts to decrypt the signature on the web servers certificate. If it is able to decrypt the signature (such as MD5RSA) and If it is able to match the hash value then it trusts the web servers certificate. That is it trusts that the cert is from the organization it says it is from. This provides trust that the security certificate is valid (i.e. no man-in-the-middle)
    And then re-generates the hash and compares. If they match, then it trusts that the cert was not tampered with.
    the public key to verify originator of web server cert is in the truststore either imported or by default.
*/
public class CustomX509TrustManager implements X509TrustManager {

	/*
	 * The default X509TrustManager; trust decisions are delegated to it.
	 */ 
	private X509TrustManager standardTrustManager = null;

	/**
	 * @param keystore
	 *            key store used to initialise the default trust manager factory
	 */
	public CustomX509TrustManager(KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException {
      	TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);
		TrustManager tms[] = tmf.getTrustManagers();
		if (tms.length == 0)
			throw new NoSuchAlgorithmException("no trust manager found");
		// The first trust manager from the default factory is assumed to be an X509TrustManager.
		this.standardTrustManager = (X509TrustManager) tms[0];
	}

	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);
	}

	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {

		// certificates passed in should represent a chain, with the subject cert at position 0
		// and issuer of each subsequent cert at a subsequent positions
		//TODO: handle error condition where this isn't true....

		//remove duplicates
		int nlen = certificates.length;;

		ArrayList<X509Certificate> verifiedCerts = new ArrayList<X509Certificate>();

		// A cert is kept only at its last occurrence, in order, e.g. [A, B, A] becomes [B, A]. An
		// empty array gives an empty chain; a single cert is kept.
		for (int i = 0; i < nlen; i++) {
			for (int j = i + 1; j < nlen; j++) {
				if (certificates[i].equals(certificates[j])) {
					Log.i("CustomX509TrustManager", "Duplicate cert entry ");
					break;
				} else if (j == nlen - 1) {
					Log.i("CustomX509TrustManager", "adding cert ");
					verifiedCerts.add(certificates[i]); //add if no duplicates
				}
			}

			if (i == nlen - 1) { //always add last cert
				Log.i("CustomX509TrustManager", "adding last cert ");
				verifiedCerts.add(certificates[i]);
			}
		}

		X509Certificate certChain[] = new X509Certificate[verifiedCerts.size()];
		verifiedCerts.toArray(certChain);
		nlen = certChain.length;

		if (nlen > 1) {
			Principal issuerDN;
			// Each step looks later in the array for the current cert's issuer and swaps it into
			// the next slot, e.g. [leaf, root, intermediate] becomes [leaf, intermediate, root].
			// The loop stops at the first cert whose issuer is not found later.
			int i = 0;
			//re-order the chain so that each cert is followed by its issuer
			for (; i < certChain.length; i++) {

				issuerDN = certChain[i].getIssuerDN();

				boolean found = false;

				for (int j = i + 1; j < nlen; j++) {
					if (issuerDN.equals(certChain[j].getSubjectDN())) {
						if (j != i + 1) {
							X509Certificate tempCert = certChain[j];
							certChain[j] = certChain[i + 1];
							certChain[i + 1] = tempCert;
						}
						found = true;
						break;
					}
				}

				// The last cert has nothing after it, so the loop always breaks by i == nlen - 1
				// at the latest, and i + 1 stays within the array.
				if (!found)
					break;
			}

			int ncert = i + 1;

			X509Certificate x509Cert = certChain[ncert - 1];
			Date today = new Date();
			// A last cert whose subject equals its issuer is taken as the self-signed root.
			if (x509Cert.getSubjectDN().equals(x509Cert.getIssuerDN())) {
				//we have the Root ca in the chain
				Date certExpiration = x509Cert.getNotAfter();
				if (today.after(certExpiration))
					ncert--;
			}
			certChain = Arrays.copyOf(certChain, ncert);
		}

		// The trust decision belongs to the default manager, which gets the deduplicated,
		// reordered and trimmed chain and throws on failure.
		standardTrustManager.checkServerTrusted(certChain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return this.standardTrustManager.getAcceptedIssuers();
	}
}
