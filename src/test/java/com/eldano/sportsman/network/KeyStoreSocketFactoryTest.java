/*
 * Checks that KeyStoreSocketFactory layers a TLS client onto an already connected plain socket and
 * accepts only the expected server. Each test calls serve to start a one-shot TLS server on a free
 * loopback port in a background thread. It then connects a plain socket, wraps it with the factory
 * and waits on the server's future through received to learn which line, if any, crossed the
 * connection.
 */
package com.eldano.sportsman.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Layers TLS from the factory over a plain socket to a TLS server on loopback. The server answers
 * one line and ends by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreSocketFactoryTest {

	private static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

	/**
	 * One thread runs each server in turn, and each test waits on one server's future before
	 * serving the next.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		executor.shutdownNow();
	}

	/**
	 * Serves one connection with the key pair in the named PKCS12 file; the future gives the line
	 * that the server read, or null when none came.
	 */
	private Future<String> serve(String keyPairFile, int[] port) throws Exception {
		KeyStore keyPair = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/" + keyPairFile)) {
			keyPair.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyPair, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		port[0] = server.getLocalPort();
		return executor.submit(() -> {
			// Both sockets close when the exchange ends, even if the handshake fails inside
			// readLine.
			try (SSLServerSocket closing = server; Socket client = server.accept()) {
				client.setSoTimeout(10000);
				String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (line != null) {
					client.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
				}
				return line;
			}
		});
	}

	private static String received(Future<String> server) throws Exception {
		try {
			// A server that doesn't finish within 20 seconds throws TimeoutException out of the
			// test instead of returning null.
			return server.get(20, TimeUnit.SECONDS);
		}catch (ExecutionException e) {
			// The server's side of a refused handshake fails too.
			return null;
		}
	}

	@Test
	public void trustedServerExchangesBytes() throws Exception {
		int[] port = new int[1];
		Future<String> server = serve("sports-server.p12", port);
		try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), port[0]);
				Socket tls = KeyStoreSocketFactory.getSocketFactory().createSocket(plain, "localhost", port[0], true)) {
			tls.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
			// Flush pushes the line through the TLS layer so that the server's readLine can
			// return.
			tls.getOutputStream().flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("echo ping", reader.readLine());
		}
		assertEquals("ping", received(server));
	}

	@Test
	public void unknownCertificateOrWrongHostIsRefused() throws Exception {
		// One case pairs an unaccepted certificate with the right host; the other pairs the
		// accepted certificate with a host name it doesn't cover.
		String[][] cases = {{"untrusted-server.p12", "localhost"}, {"sports-server.p12", "sports.invalid"}};
		for (String[] refused : cases) {
			int[] port = new int[1];
			Future<String> server = serve(refused[0], port);
			try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), port[0])) {
				// createSocket itself must throw, so the refusal happens before any application
				// data is written.
				KeyStoreSocketFactory.getSocketFactory().createSocket(plain, refused[1], port[0], true);
				fail("accepted " + refused[0] + " for " + refused[1]);
			}catch (SSLException expected) {
			}
			// The server sees either a failed handshake or no line, and both come back as null.
			assertNull(received(server));
		}
	}
}
