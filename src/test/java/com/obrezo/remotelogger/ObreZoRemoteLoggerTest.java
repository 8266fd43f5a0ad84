/*
 * Tests the remote logger end to end against local HTTP servers that record each request and
 * answer with scripted status codes. A test builds a logger through the builder, or wires the
 * connection builder by hand, enqueues records, then waits on the endpoint for a set number of
 * requests and checks their method, query, headers and bodies. Every endpoint made through
 * endpoint() is kept in mEndpoints so stopEndpoints shuts it down after each test. Printed output
 * is captured by swapping System.out, and one test runs a child JVM to see what arrives when it
 * exits.
 */
package com.obrezo.remotelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrezo.remotelogger.model.ObreZo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * One test for each thing the logger does, then the rules they rest on. Every logger sends to a
 * {@link RecordingEndpoint} on 127.0.0.1.
 */
public class ObreZoRemoteLoggerTest {
	private final List<RecordingEndpoint> mEndpoints = new ArrayList<RecordingEndpoint>();

	@After
	public void stopEndpoints() {
		for (RecordingEndpoint endpoint : mEndpoints) {
			endpoint.mServer.stop(0);
		}
	}

	@Test
	public void configuresAndStartsALogger() throws Exception {
		// Counted before building, so spawner threads left by earlier tests in this JVM don't
		// break the check; exactly one more is expected, even with spawnNewThreads off.
		int spawners = countThreads("ObreZoRemoteLoggerSpawner");
		ObreZoRemoteLogger logger = builder(endpoint(200)).withDebug(false).withSpawnNewThreads(false).buildAndInit();
		assertEquals(spawners + 1, countThreads("ObreZoRemoteLoggerSpawner"));
		try {
			// buildAndInit has already called init, so a second call must throw
			// IllegalStateException.
			logger.init();
			fail("init() twice was accepted");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void shipsRecordsInOneRequest() throws Exception {
		RecordingEndpoint endpoint = endpoint(200);
		ObreZoRemoteLogger logger = new ObreZoRemoteLoggerBuilder().withEndpoint(endpoint.url()).withApiKey("k&y=1")
				.withLogGroupName("my group").withLogName("log/\u00fc").buildAndInit();
		logger.enqueueRecord("one\n");
		logger.enqueueRecord("two \u00fc\n");
		HttpExchange request = endpoint.await(1).get(0);
		assertEquals("PUT", request.getRequestMethod());
		// The query is form-encoded in UTF-8: & becomes %26, = becomes %3D, the space becomes +, /
		// becomes %2F and ü becomes its two bytes %C3%BC.
		assertEquals("apiKey=k%26y%3D1&logGroupName=my+group&logName=log%2F%C3%BC", request.getRequestURI().getRawQuery());
		assertEquals("text/plain;charset=UTF-8", request.getRequestHeaders().getFirst("Content-Type"));
		// Both records arrive in one body, joined with nothing between them, since each carries
		// its own line end.
		assertEquals("one\ntwo \u00fc\n", endpoint.body(0));
	}

	@Test
	public void shipsFromAThreadPerBatch() throws Exception {
		final RecordingEndpoint endpoint = endpoint(200);
		String printed = printedWhile(new Action() {
			public void run() throws Exception {
				ObreZoRemoteLogger logger = builder(endpoint).withDebug(true).withSpawnNewThreads(true).buildAndInit();
				logger.enqueueRecord("one\n");
				logger.enqueueRecord("two\n");
				endpoint.await(1);
			}
		});
		assertEquals("one\ntwo\n", endpoint.body(0));
		// The push is reported from a thread named ObreZoRemoteLogger and never from the spawner
		// thread, which shows a new thread ships the batch.
		assertTrue(printed, printed.contains("[ObreZoRemoteLogger] Pushing log records."));
		assertFalse(printed, printed.contains("[ObreZoRemoteLoggerSpawner] Pushing log records."));
	}

	@Test
	public void deliversWhatIsLeftAtExit() throws Exception {
		RecordingEndpoint endpoint = endpoint(200);
		// Runs ShutdownFlushMain in its own JVM with the same class path, so its exit is what
		// makes the logger deliver; inheritIO shows its output here.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), ShutdownFlushMain.class.getName(), endpoint.url())
				.inheritIO().start();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		// received() joins every body, so the check holds whether the records came in one request
		// or several.
		assertEquals("one\ntwo\n", endpoint.received());
	}

	@Test
	public void retriesServerErrorsButNotClientErrors() throws Exception {
		// retried answers 503 twice, then 200 ever after; refused answers 404 ever after.
		RecordingEndpoint retried = endpoint(503, 503, 200);
		RecordingEndpoint refused = endpoint(404);
		for (RecordingEndpoint endpoint : new RecordingEndpoint[] {retried, refused}) {
			ObreZoRemoteLogger logger = builder(endpoint).buildAndInit();
			logger.enqueueRecord("one\n");
			logger.enqueueRecord("two\n");
		}
		retried.await(3);
		// Each retry carries the same body, so a refused batch is sent again unchanged.
		for (int i = 0; i < 3; i++) {
			assertEquals("one\ntwo\n", retried.body(i));
		}
		// A retry would follow the refused request after 100 ms.
		Thread.sleep(500);
		// await asserts an exact count, so a second request already recorded for refused fails the
		// test.
		refused.await(1);
	}

	@Test
	public void successOnTheLastRetryKeepsTheRestOfTheBatch() throws Exception {
		// Five refusals come first, so bodies 5 and 6 must hold the first two records, then the
		// third.
		shipsThreeLargeRecordsInTwoRequests(endpoint(503, 503, 503, 503, 503, 200), 5);
	}

	@Test
	public void keepsEveryRequestWithinTheChunkLimit() throws Exception {
		// With no refusals, bodies 0 and 1 are checked.
		shipsThreeLargeRecordsInTwoRequests(endpoint(200), 0);
	}

	@Test
	public void reportsOnlyWhenDebugIsOn() throws Exception {
		final RecordingEndpoint endpoint = endpoint(200);
		String printed = printedWhile(new Action() {
			public void run() throws Exception {
				builder(endpoint).withApiKey("secret-key").withDebug(true).buildAndInit().enqueueRecord("loud-record");
				builder(endpoint).withLogName("quiet-log").withDebug(false).buildAndInit().enqueueRecord("quiet-record");
				// Both loggers ship to the same endpoint, hence two requests.
				endpoint.await(2);
			}
		});
		assertTrue(printed, printed.contains("[" + Thread.currentThread().getName() + "] Enqueueing loud-record."));
		// The connection URL is printed with the API key masked as ***.
		assertTrue(printed, printed.contains("[ObreZoRemoteLoggerSpawner] Building Connection for " + endpoint.url()
				+ "?apiKey=***&logGroupName=group&logName=log."));
		assertFalse(printed, printed.contains("secret-key"));
		// "quiet" matches both quiet-log and quiet-record, so nothing from the second logger may
		// be printed.
		assertFalse(printed, printed.contains("quiet"));
	}

	@Test
	public void wiresALoggerByHand() throws Exception {
		RecordingEndpoint endpoint = endpoint(200);
		RecordingLogger internalLogger = new RecordingLogger();
		ObreZoRemoteLogger logger = new ObreZoRemoteLogger(
				new ObreZoConnectionBuilder(settings(endpoint.url()), internalLogger), internalLogger, false);
		// The builder is bypassed, so init() is called by hand before records are enqueued.
		logger.init();
		logger.enqueueRecord("one\n");
		logger.enqueueRecord("two\n");
		endpoint.await(1);
		assertEquals("one\ntwo\n", endpoint.body(0));
		assertTrue(internalLogger.mMessages.contains("Pushing log records."));
	}

	@Test
	public void refusesMissingNamesAndFallsBackToTheDefaultEndpoint() throws Exception {
		// Each case holds the group, the log name and the expected message; null and empty are
		// refused alike.
		String[][] cases = {{null, "log", "Log group not set."}, {"", "log", "Log group not set."},
				{"group", null, "Log not set."}, {"group", "", "Log not set."}};
		for (String[] names : cases) {
			try {
				new ObreZoRemoteLoggerBuilder().withEndpoint("http://127.0.0.1:1/u/log").withApiKey("key")
						.withLogGroupName(names[0]).withLogName(names[1]).buildAndInit();
				fail("accepted " + Arrays.toString(names));
			} catch (IllegalArgumentException expected) {
				assertEquals(names[2], expected.getMessage());
			}
		}
		// Only builds the connection object: nothing is sent to the default endpoint.
		ObreZoConnectionBuilder connBuilder = new ObreZoConnectionBuilder(settings(null), new RecordingLogger());
		// A null endpoint falls back to DEF_ENDPOINT, followed by the query.
		assertTrue(connBuilder.buildNewConnection().getURL().toString().startsWith(Constants.DEF_ENDPOINT + "?"));
	}

	@Test
	public void fullQueueDropsTheNextRecordAndReportsIt() throws Exception {
		RecordingLogger internalLogger = new RecordingLogger();
		// Never initialised and pointed at port 1, so nothing drains the queue and it fills after
		// LOG_RECORDS_QUEUE_SIZE records.
		ObreZoRemoteLogger logger = new ObreZoRemoteLogger(
				new ObreZoConnectionBuilder(settings("http://127.0.0.1:1/u/log"), internalLogger), internalLogger, false);
		for (int i = 0; i < Constants.LOG_RECORDS_QUEUE_SIZE; i++) {
			logger.enqueueRecord("kept");
		}
		assertFalse(internalLogger.mMessages.contains("Log Records Queue is Full. Lost Log Record: kept"));
		logger.enqueueRecord("lost");
		assertTrue(internalLogger.mMessages.contains("Log Records Queue is Full. Lost Log Record: lost"));
	}

	@Test
	public void oversizedRecordArrivesWholeInPieces() throws Exception {
		RecordingEndpoint endpoint = endpoint(200);
		StringBuilder record = new StringBuilder();
		// 1,100,000 single-byte letters cycling a to z, so pieces joined out of order would not
		// match the record.
		for (int i = 0; i < 1100000; i++) {
			record.append((char) ('a' + i % 26));
		}
		builder(endpoint).buildAndInit().enqueueRecord(record.toString());
		// Exactly three requests are expected, each within MAX_SIZE_CHUNK.
		endpoint.await(3);
		for (int i = 0; i < 3; i++) {
			assertTrue(endpoint.body(i).length() <= Constants.MAX_SIZE_CHUNK);
		}
		assertEquals(record.toString(), endpoint.received());
	}

	/**
	 * Run by deliversWhatIsLeftAtExit in a JVM of its own: enqueues two records and returns from main.
	 */
	public static class ShutdownFlushMain {
		public static void main(String[] args) {
			ObreZoRemoteLogger logger = new ObreZoRemoteLoggerBuilder().withEndpoint(args[0]).withApiKey("key")
					.withLogGroupName("group").withLogName("log").buildAndInit();
			logger.enqueueRecord("one\n");
			logger.enqueueRecord("two\n");
		}
	}

	private interface Action {
		void run() throws Exception;
	}

	private static String printedWhile(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, and UTF-8 to match the decoding on return.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			action.run();
		} finally {
			// Restored in finally, so a failing action doesn't leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	private static int countThreads(String name) {
		int count = 0;
		// Counts live threads by exact name at this moment.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			count += thread.getName().equals(name) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Enqueues three records of 200000 bytes, past the 450000 bytes that end a batch, and checks
	 * that the requests after the first refused ones carry the first two, then the third.
	 */
	private static void shipsThreeLargeRecordsInTwoRequests(RecordingEndpoint endpoint, int refused) throws Exception {
		ObreZoRemoteLogger logger = builder(endpoint).buildAndInit();
		String[] records = new String[3];
		for (int i = 0; i < records.length; i++) {
			char[] chars = new char[200000];
			Arrays.fill(chars, (char) ('a' + i));
			records[i] = new String(chars);
			logger.enqueueRecord(records[i]);
		}
		// The refused requests come first, then the two accepted ones.
		endpoint.await(refused + 2);
		assertEquals(records[0] + records[1], endpoint.body(refused));
		assertEquals(records[2], endpoint.body(refused + 1));
	}

	private static ObreZo settings(String endpoint) {
		ObreZo obrezo = new ObreZo();
		obrezo.setEndpoint(endpoint);
		obrezo.setApiKey("key");
		obrezo.setLogGroupName("group");
		obrezo.setLogName("log");
		return obrezo;
	}

	private static ObreZoRemoteLoggerBuilder builder(RecordingEndpoint endpoint) {
		return new ObreZoRemoteLoggerBuilder().withEndpoint(endpoint.url()).withApiKey("key")
				.withLogGroupName("group").withLogName("log");
	}

	private RecordingEndpoint endpoint(int... statuses) throws IOException {
		RecordingEndpoint endpoint = new RecordingEndpoint(statuses);
		// Registered so stopEndpoints shuts it down after the test.
		mEndpoints.add(endpoint);
		return endpoint;
	}

	/**
	 * Keeps every message, formatted, in the order it was logged.
	 */
	private static class RecordingLogger implements InternalLogger {
		/**
		 * Synchronized because the logger's threads add messages while the test reads them.
		 */
		final List<String> mMessages = Collections.synchronizedList(new ArrayList<String>());

		public void info(String fmt, Object... params) {
			mMessages.add(String.format(fmt, params));
		}

		public void error(String fmt, Object... params) {
			mMessages.add(String.format(fmt, params));
		}

		public boolean isLoggerEnabled() {
			return true;
		}
	}

	/**
	 * Records each request with its body, and answers the given status codes in turn, the last one
	 * ever after. A status other than 200 carries an ObreZoErrorDescription header.
	 */
	private static class RecordingEndpoint implements HttpHandler {
		final List<HttpExchange> mExchanges = new ArrayList<HttpExchange>();
		final List<byte[]> mBodies = new ArrayList<byte[]>();
		final HttpServer mServer;
		private final int[] mStatuses;
		private int mAnswered;

		RecordingEndpoint(int... statuses) throws IOException {
			mStatuses = statuses;
			// Port 0 takes a free port, which url() reads back.
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			mServer.createContext("/u/log", this);
			mServer.start();
		}

		String url() {
			return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/u/log";
		}

		public void handle(HttpExchange exchange) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[8192];
			// Reads the whole body before answering.
			for (int read; (read = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, read);
			}
			int status;
			synchronized (this) {
				// Math.min holds the index at the last status; for 503, 503, 200, answers 0 and 1
				// get 503 and every later one gets 200.
				status = mStatuses[Math.min(mAnswered++, mStatuses.length - 1)];
			}
			if (status != 200) {
				exchange.getResponseHeaders().set("ObreZoErrorDescription", "Answered " + status + ".");
			}
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			// Recorded once answered, so that a test stopping the server does not cut off the answer.
			synchronized (this) {
				mExchanges.add(exchange);
				mBodies.add(body.toByteArray());
				// Wakes any await waiting for this request.
				notifyAll();
			}
		}

		synchronized List<HttpExchange> await(int count) throws InterruptedException {
			// Waits up to 20 seconds; wait(100) checks again even without a notify, and the
			// assertion fails on timeout or on too many requests.
			long end = System.currentTimeMillis() + 20000;
			while (mExchanges.size() < count && System.currentTimeMillis() < end) {
				wait(100);
			}
			assertEquals(count, mExchanges.size());
			return mExchanges;
		}

		synchronized String body(int index) throws IOException {
			// Bodies are stored as raw bytes and decoded as UTF-8 on each read.
			return new String(mBodies.get(index), "UTF-8");
		}

		/**
		 * All the bodies received so far, back to back.
		 */
		synchronized String received() throws IOException {
			StringBuilder received = new StringBuilder();
			for (int i = 0; i < mBodies.size(); i++) {
				// body() takes the same lock, which the calling thread already holds.
				received.append(body(i));
			}
			return received.toString();
		}
	}
}
