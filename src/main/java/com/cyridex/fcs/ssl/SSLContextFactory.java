/*
 * Builds a server-side TLS SSLContext. It loads the JKS file, uses the one configured password
 * both to open the store and to unlock its keys, and initialises the context with those key
 * managers, the default trust managers and the default randomness. Each call reads the file again
 * and returns a new context.
 */
package com.cyridex.fcs.ssl;

import com.cyridex.fcs.common.PropertyUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A TLS server context from the JKS keystore named by "ssl.keystore.path" and
 * "ssl.keystore.password".
 */
public class SSLContextFactory {

	public static SSLContext getSslContext() throws Exception {
		char[] password = PropertyUtil.getProperty("ssl.keystore.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(PropertyUtil.getProperty("ssl.keystore.path"));
		try {
			keyStore.load(in, password);
		} finally {
			// The stream is closed in finally, so a wrong password or a damaged file still
			// releases the file handle.
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		return sslContext;
	}
}
