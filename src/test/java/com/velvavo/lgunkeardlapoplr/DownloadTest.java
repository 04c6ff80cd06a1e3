/*
 * Runs real downloads against a local HTTP server through the runner. Each request is counted and
 * its Accept header kept; paths ending in .html answer text/html, all others audio/mpeg, always
 * with the three bytes 1, 2, 3. The tests cover a download's status sequence and extras, offline
 * and overwrite behaviour for a cached URI, refusal of an HTML page, and the cases where
 * download() starts nothing.
 */
package com.velvavo.lgunkeardlapoplr;

import static com.velvavo.lgunkeardlapoplr.AudioCacheServiceRunner.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final AudioCacheServiceRunner os = new AudioCacheServiceRunner();
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * volatile because the server thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] {1, 2, 3});
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		os.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void networkOff() {
		final ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, NetworkUtil.isAvailable answers false.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void downloadStoresTheAudioAndReportsEachStatus() throws IOException {
		final String uri = base + "a.mp3";
		os.send(AudioCacheServiceRunner.intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true));
		assertEquals("audio/*", accept);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(os.cache.getFilePath(uri)).toPath()));
		assertTrue(os.cache.isCached(uri));
		// Only listener lines, those starting with status, are compared: QUEUED, DOWNLOADING,
		// DOWNLOADED in that order.
		assertEquals(Arrays.asList("status " + uri + " QUEUED", "status " + uri + " DOWNLOADING", "status " + uri + " DOWNLOADED"),
				Arrays.asList(os.events.stream().filter(event -> event.startsWith("status ")).toArray()));
		assertTrue(os.last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals(os.cache.getFilePath(uri), os.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void cachedUriIsReadyOfflineAndOverwriteFetchesAgain() {
		final String uri = base + "a.mp3";
		os.send(AudioCacheServiceRunner.intent("DOWNLOAD", uri));
		final String first = os.cache.getFilePath(uri);
		// A file now exists at the first path, so the overwrite download lands on a different path
		// and makes a second request.
		os.send(AudioCacheServiceRunner.intent("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true));
		assertEquals(2, requests.get());
		assertFalse(first.equals(os.cache.getFilePath(uri)));
		assertEquals(CacheItem.CacheState.DOWNLOADED, os.cache.getStatus(uri));

		// Offline, a URI that is already cached answers ALREADY_IN_CACHE and READY without any
		// request.
		networkOff();
		os.send(AudioCacheServiceRunner.intent("DOWNLOAD", uri));
		assertEquals(2, requests.get());
		assertEquals(CacheItem.CacheState.READY, os.cache.getStatus(uri));
		assertEquals(uri, os.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void htmlPageEndsInErrorAndLeavesNoFile() {
		final String uri = base + "page.html";
		os.send(AudioCacheServiceRunner.intent("DOWNLOAD", uri));
		assertEquals(CacheItem.CacheState.ERROR, os.cache.getStatus(uri));
		assertFalse(os.cache.isCached(uri));
		// Nothing is left at the path recorded for the URI.
		assertFalse(new File(os.cache.getFilePath(uri)).exists());
		final Intent error = os.last("ERROR");
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		// The refusal matched on text/html, the part of the Content-Type before the semicolon.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void emptyUriOrNoNetworkStartsNothing() {
		final AudioCacheService service = os.controller.get();
		// download answers false and starts no service for an empty URI or with no network, and
		// the refused URI is not even added.
		assertFalse(service.download("", false, false));
		networkOff();
		assertFalse(service.download(base + "a.mp3", false, false));
		assertFalse(service.contains(base + "a.mp3"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
