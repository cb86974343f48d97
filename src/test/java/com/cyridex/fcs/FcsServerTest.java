/*
 * Integration tests that start MainServer in-process once, seed Redis directly, and judge the
 * server by status codes and Location headers. Helpers build the report and delete JSON bodies and
 * the expected peer and SGS redirect URLs; online marks a device online in its "device:<id>" hash.
 * All tests share one server and one Redis, so only the per-run suffix and distinct group ids keep
 * their data apart.
 */
package com.cyridex.fcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyridex.fcs.task.ServerGetTask;
import com.cyridex.fcs.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Starts the real server with properties/fcs.properties against the Redis on localhost, and speaks
 * HTTP to it. Device and group ids carry a per-run suffix, so earlier runs leave nothing in the way.
 */
public class FcsServerTest {
	private static final String RUN = "-" + System.currentTimeMillis();
	private static final String SGS = "sgs.test:8080";
	private static final String HTTP = "http://localhost:8180";
	private static final String HTTPS = "https://localhost:8543";

	private static Jedis redis;

	@BeforeClass
	public static void startServer() throws Exception {
		// Makes every HttpsURLConnection trust only the certificates stored in properties/fcs.jks,
		// so HTTPS tests pass only if the server's chain is in that store.
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(new FileInputStream("properties/fcs.jks"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		redis = new Jedis("localhost", 6379);
		// The address is seeded before main starts, so the first refresh of the SGS address reads
		// it.
		redis.set("SGS#address", SGS);
		MainServer.main(new String[0]);
		// The schedule's first ServerGetTask runs a second after start.
		for (int i = 0; i < 50 && !redirect(HTTP, "/video/start.mp4").startsWith("http://" + SGS); i++) {
			Thread.sleep(200);
		}
		// The loop above polls up to 50 times at 200 ms, about 10 s; if the address never arrives,
		// this assertion fails the whole class before any test runs.
		assertEquals("http://" + SGS + "/video/start.mp4", redirect(HTTP, "/video/start.mp4"));
	}

	private static HttpURLConnection send(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 3xx response's Location header stays readable.
		connection.setInstanceFollowRedirects(false);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// Reading the response code completes the exchange, so callers can read headers
		// afterwards, including on a 400.
		connection.getResponseCode();
		return connection;
	}

	private static String redirect(String base, String path) throws IOException {
		return send(base + path, null).getHeaderField("Location");
	}

	private static String redirect(String base, String file, String group, String device) throws IOException {
		// Example: file "/video/a.mp4", group "g1", device "d2" requests
		// "/video/a.mp4?doRate=1&groupId=g1&deviceId=d2".
		return redirect(base, file + "?doRate=1&groupId=" + group + "&deviceId=" + device);
	}

	private static int report(String base, String device, String group, String file) throws IOException {
		// srcUrl uses another host and an extra "?x=1" query, yet later redirects for the bare
		// path find the entry, so these tests expect the file name to come from the srcUrl path
		// alone.
		return send(base + "/fcs/fcreport", "{\"deviceId\":\"" + device + "\",\"groupId\":\"" + group
				+ "\",\"srcUrl\":\"http://peer.example" + file + "?x=1\",\"redirectUrl\":\"" + peerUrl(device, file)
				+ "\"}").getResponseCode();
	}

	private static int delete(String device, String group, String file) throws IOException {
		return send(HTTP + "/fcs/fcdelete", "{\"deviceId\":\"" + device + "\",\"groupId\":\"" + group
				+ "\",\"srcUrl\":\"http://peer.example" + file + "\"}").getResponseCode();
	}

	private static String peerUrl(String device, String file) {
		return "http://" + device + ".example" + file;
	}

	private static String sgsUrl(String file, String group, String device) {
		// The expected SGS fallback when a device is named: the path, then "src=fcs" placed ahead
		// of the original query.
		return "http://" + SGS + file + "?src=fcs&doRate=1&groupId=" + group + "&deviceId=" + device;
	}

	private static String online(String device) {
		redis.hset("device:" + device, "isOnline", "1");
		return device;
	}

	@Test
	public void startFailsWithoutItsProperties() throws Exception {
		File dir = Files.createTempDirectory("fcs").toFile();
		// Runs the server as a separate JVM in an empty temporary directory, so no properties file
		// exists relative to its working directory; it must exit within 10 s with a non-zero
		// status.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MainServer.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		try {
			assertTrue(server.waitFor(10, TimeUnit.SECONDS));
			assertTrue(server.exitValue() != 0);
		} finally {
			// Kills the process even if it hangs, so it cannot outlive the test.
			server.destroyForcibly();
		}
	}

	@Test
	public void reportThenRedirectToAnotherOnlinePeer() throws Exception {
		// Only d1 is marked online. d2 is sent to d1's copy, while d1 asking for its own file
		// falls back to SGS.
		String group = "g1" + RUN, d1 = online("d1" + RUN), d2 = "d2" + RUN;

		assertEquals(200, report(HTTP, d1, group, "/video/a.mp4"));
		assertEquals(peerUrl(d1, "/video/a.mp4"), redirect(HTTP, "/video/a.mp4", group, d2));
		assertEquals(sgsUrl("/video/a.mp4", group, d1), redirect(HTTP, "/video/a.mp4", group, d1));
	}

	@Test
	public void deleteRemovesOnlyThatDevice() throws Exception {
		String group = "g2" + RUN, d1 = online("d1" + RUN), d3 = online("d3" + RUN), d2 = "d2" + RUN;
		report(HTTP, d1, group, "/video/b.mp4");
		report(HTTP, d3, group, "/video/b.mp4");

		assertEquals(200, delete(d1, group, "/video/b.mp4"));
		assertEquals(peerUrl(d3, "/video/b.mp4"), redirect(HTTP, "/video/b.mp4", group, d2));
		delete(d3, group, "/video/b.mp4");
		// With d3's entry also deleted, no copy is left, so d2 falls back to SGS.
		assertEquals(sgsUrl("/video/b.mp4", group, d2), redirect(HTTP, "/video/b.mp4", group, d2));
	}

	@Test
	public void fallsBackToSgs() throws Exception {
		String group = "g3" + RUN, d2 = "d2" + RUN, offline = "d5" + RUN, unknown = "d6" + RUN;
		// Without a device, the request goes to SGS with its query unchanged and no "src=fcs"
		// added.
		assertEquals("http://" + SGS + "/video/c.mp4", redirect(HTTP, "/video/c.mp4"));
		assertEquals("http://" + SGS + "/video/c.mp4?doRate=1&groupId=" + group,
				redirect(HTTP, "/video/c.mp4?doRate=1&groupId=" + group));

		redis.hset("device:" + offline, "isOnline", "0");
		report(HTTP, offline, group, "/video/c.mp4");
		report(HTTP, unknown, group, "/video/c.mp4");
		// One reporter is marked offline ("0") and one has no device hash at all; both copies are
		// skipped, so d2 falls back to SGS.
		assertEquals(sgsUrl("/video/c.mp4", group, d2), redirect(HTTP, "/video/c.mp4", group, d2));

		report(HTTP, online("d1" + RUN), group, "/video/c.mp4");
		// With an online copy present, a download deadline long past sends d2 to SGS with its
		// query dropped.
		redis.set("FCS#" + d2 + "#/video/c.mp4#downloadTimeout", "2000-01-01 00:00:00");
		assertEquals("http://" + SGS + "/video/c.mp4", redirect(HTTP, "/video/c.mp4", group, d2));
	}

	@Test
	public void reportAndRedirectOverHttps() throws Exception {
		String group = "g4" + RUN, d1 = online("d1" + RUN);

		assertEquals(200, report(HTTPS, d1, group, "/video/h.mp4"));
		assertEquals(peerUrl(d1, "/video/h.mp4"), redirect(HTTPS, "/video/h.mp4", group, "d2" + RUN));
	}

	@Test
	public void serverGetTaskFollowsTheSgsAddress() throws Exception {
		try {
			redis.set("SGS#address", "sgs2.test:9090");
			new ServerGetTask().run();
			assertEquals("http://sgs2.test:9090/video/s.mp4", redirect(HTTP, "/video/s.mp4"));
		} finally {
			// The shared address is restored in finally, so later tests still expect the original
			// SGS.
			redis.set("SGS#address", SGS);
			new ServerGetTask().run();
		}
	}

	@Test
	public void badBodyGets400AndClose() throws Exception {
		HttpURLConnection connection = send(HTTP + "/fcs/fcreport", "not json");

		assertEquals(400, connection.getResponseCode());
		// A body that is not JSON is answered with 400 and the connection is closed.
		assertEquals("close", connection.getHeaderField("Connection"));
	}

	@Test
	public void reportExpiresAndClearsTheReportersDeadline() throws Exception {
		String group = "g7" + RUN, d1 = online("d1" + RUN), d2 = online("d2" + RUN);
		String deadlineKey = "FCS#" + d2 + "#/video/e.mp4#downloadTimeout";
		report(HTTP, d1, group, "/video/e.mp4");

		long ttl = redis.ttl("FCS#/video/e.mp4#" + group);
		assertTrue(ttl > 86000 && ttl <= 86400);

		redirect(HTTP, "/video/e.mp4", group, d2);
		Date deadline = DateUtil.convertString2Date(redis.get(deadlineKey), DateUtil.DEFAULT_DATE_TIME);
		// Redirecting d2 to a peer records a deadline more than 4 minutes ahead, and d2's own
		// later report removes that key.
		assertTrue(deadline.after(new Date(System.currentTimeMillis() + 4 * 60 * 1000)));

		report(HTTP, d2, group, "/video/e.mp4");
		assertFalse(redis.exists(deadlineKey));
	}
}
