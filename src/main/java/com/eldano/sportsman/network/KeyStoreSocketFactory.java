/*
 * Builds an Apache HttpClient SSL socket factory that checks server certificates against a BKS
 * keystore bundled as a raw resource. getSocketFactory does the loading and returns null if any
 * step fails, so callers must handle a missing factory.
 */
package com.eldano.sportsman.network;

import com.eldano.sportsman.MyApplication;
import com.eldano.sportsman.mermaidline.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

class KeyStoreSocketFactory extends SSLSocketFactory{

	public KeyStoreSocketFactory(KeyStore truststore)throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{
		super(truststore);
	}
	
	public static SSLSocketFactory getSocketFactory(){
		SSLSocketFactory socketFactory = null;
		try {
			InputStream trustStoreInput = MyApplication.getInstance().getResources().openRawResource(R.raw.sports);
			KeyStore trustStore = KeyStore.getInstance("BKS");
			// The resource stream is closed even when loading the keystore throws.
			try {
				trustStore.load(trustStoreInput, "KEYSTORE_PASSWORD".toCharArray());
			}finally {
				trustStoreInput.close();
			}
			
			socketFactory = new KeyStoreSocketFactory(trustStore);
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return socketFactory;
	}
	
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return super.createSocket(socket, host, port, autoClose);
	}
}
