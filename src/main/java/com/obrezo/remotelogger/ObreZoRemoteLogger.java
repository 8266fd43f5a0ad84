package com.obrezo.remotelogger;

import com.obrezo.remotelogger.exceptions.CannotEnstablishConnectionException;
import com.obrezo.remotelogger.exceptions.ObreZoRemoteLoggerException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ObreZo remote logging service. Collects lists of log entries in a queue. When the
 * queue has events in it a new thread is spawned that consumes the queue and 
 * pushes log events to the Obrezo.com REST API. For each batch of log events that 
 * want to be pushed a new connection is needed. Once that is pushed the connection is 
 * closed and a new batch can started being consumed{@link ObreZoConnectionBuilder}.
 * <p>
 * One single thread is spawned at a time to push log events but if push fails the thread
 * will try to push those log events again. New threads will continue being spawn to push
 * fresh log records.
 * <p>
 * On JVM shutdown log data is immediately pushed to the service. In 
 * doing that any log still in the queue will also be pushed making sure that no logs are 
 * lost. Mind one of the following:
 * <p> 
 * <UL>
 * <LI> This logger does not copmletely avoids losing logs if queue becomes full at some point.
 * Log event is dropped and will no longer be available.</LI>
 * <LI> If a thread is forcefully killed (uncleanly and SIGKILL) not log will be sent to Obrezo</LI>
 * <LI> Enqueueing is not blocking but log might get lost if queue becomes full, allowing or not
 * blocking behavior would be responsibility of subclass</LI>
 * </UL>
 */
public class ObreZoRemoteLogger implements Constants{
	private static final String LOGGER_SPAWNER_THREAD_NAME = "ObreZoRemoteLoggerSpawner";
	private static final String LOGGER_THREAD_NAME = "ObreZoRemoteLogger";
	private static final String LOGGER_FINALIZER_THREAD_NAME = "ObreZoFinalizerRemoteLogger";
	
	private static final int MAX_WAIT_ON_ERROR=10000; //10 secs
	private static final int MIN_WAIT=10;
	
	private static final int MAX_WAIT_ON_QUEUE_EMPTY=2000;
	
	private final InternalLogger mLogger;
	private final ObreZoConnectionBuilder mConnBuilder;
	private final boolean mSpawnNewThreads;
	
	private volatile Thread mLoggerSpawnerThread;
	/**
	 * Bounded, so enqueueRecord can drop records instead of growing memory without limit.
	 */
	private volatile BlockingQueue<String> mLogQueue = new LinkedBlockingQueue<String>(LOG_RECORDS_QUEUE_SIZE);
	/**
	 * Only the shutdown hook sets this. It ends the spawner loop and cuts short non-greedy
	 * collection.
	 */
	private volatile boolean mStopped = false;
	
	private volatile boolean mInitialized = false;
	
	/**
	 * Start the Log Spawner.
	 * 
	 * @param spawnNewThreads If true a new thread is spawn per bach of log events. Otherwise only one
	 * time thread is used. Don't change it unless you know for sure what you are doing.
	 */
	public ObreZoRemoteLogger(ObreZoConnectionBuilder connBuilder, InternalLogger logger,
			boolean spawnNewThreads) {
		mConnBuilder = connBuilder;
		mLogger = logger;
		mSpawnNewThreads = spawnNewThreads;
	}
	
	/**
	 * Finish Construction of logger. It is only usable after this method is invoked.
	 */
	public void init() {
		if (mInitialized) {
			throw new IllegalStateException("Remote logger already initialized");
		}
		attachRuntimeHook();
		startRemoteLoggerSpawnerThread();
		mInitialized = true;
	}

	/**
	 * Enqueue a log record. 
	 * 
	 * @param logRecord
	 */
	public void enqueueRecord(String logRecord) {
		mLogger.info("Enqueueing %s.", logRecord);
		// offer never blocks. When the queue is full the record is discarded and only an error is
		// logged.
		boolean success = mLogQueue.offer(logRecord);
		if (!success) {
			mLogger.error("Log Records Queue is Full. Lost Log Record: %s", logRecord);
		}
	}
	
	private void startRemoteLoggerSpawnerThread() {
		mLoggerSpawnerThread = new Thread(getLoggerSpawner(), LOGGER_SPAWNER_THREAD_NAME);
		mLoggerSpawnerThread.setDaemon(true);
		mLoggerSpawnerThread.start();
	}
	
	private Runnable getLoggerSpawner() {
		return new Runnable() {
			@Override
			public void run() {
				long errorWait = MIN_WAIT;
				while (!mStopped) {
					try {
						// The empty-queue wait runs 10, 20, 40 ms and so on, capped at 2000 ms. It
						// starts again at 10 after each batch.
						long queueEmptyWait = MIN_WAIT;
						while(mLogQueue.isEmpty()) {
							Thread.sleep(queueEmptyWait);
							queueEmptyWait *= 2;
							if (queueEmptyWait > MAX_WAIT_ON_QUEUE_EMPTY) {
								queueEmptyWait = MAX_WAIT_ON_QUEUE_EMPTY;
							}
						}
						mLogger.info("Queue is no longer empty.");
						if(mSpawnNewThreads) {
							mLogger.info("Spawning new Logger.");
							Thread loggerThread = new Thread(getRemoteLoggerRunnable(), LOGGER_THREAD_NAME);
							// Not a daemon, so the JVM does not end on its own while a push is in
							// progress.
							loggerThread.setDaemon(false);
							loggerThread.start();
							// Joins in 1 s slices so a stop is noticed while a push is still
							// running. Only one push thread runs at a time.
							while(loggerThread.isAlive() && !mStopped) {
								loggerThread.join(1000);
							}
							errorWait = MIN_WAIT;
						} else {
							// Runs the push on this daemon thread. The queue is not checked again
							// until the push returns.
							getRemoteLoggerRunnable().run();
						}
					} catch(Throwable cause) {
						mLogger.error("An error occurred while creating logger thread: %s", cause);
						try {
							// After an error the wait runs 10, 20, 40 ms and so on, capped at
							// 10000 ms.
							Thread.sleep(errorWait);
						} catch (InterruptedException ex) {
							mLogger.error("An error occurred while sleaping thread: %s", ex);
						}
						errorWait *= 2;
						if (errorWait > MAX_WAIT_ON_ERROR) {
							errorWait = MAX_WAIT_ON_ERROR;
						}
					}
				}
				mLogger.info("Logger Stopped.");
			}
		};
	}
	
	private void attachRuntimeHook() {
		Thread finalizerHook = new Thread(getFinalizerRemoteLoggerRunnable(), LOGGER_FINALIZER_THREAD_NAME);
		finalizerHook.setDaemon(true);
		Runtime.getRuntime().addShutdownHook(finalizerHook);
	}
	
	private Runnable getFinalizerRemoteLoggerRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				mLogger.info("Collecting and sending last log records.");
				// Set before taking the lock so that a running non-greedy collection stops early
				// and releases the lock sooner.
				mStopped = true;
				// Greedy polls never block, so each pass ends as soon as the queue is empty.
				boolean greedy = true;
				try {
					// Both push paths lock this instance, so the final flush waits for any batch
					// in flight to finish.
					synchronized(ObreZoRemoteLogger.this) {
						int records;
						do {
							records = remoteLog(greedy);
							mLogger.info("Log Records Pushed Successfully: %s", records);
						} while(records > 0);
					}	
				} catch (Throwable cause) {
					mLogger.error("An error occurred while sending logs data to Obrezo.com: %s.", cause);
				}
			}
		};
	}
	
	private Runnable getRemoteLoggerRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				synchronized(ObreZoRemoteLogger.this) {
					try {
						boolean greedy=false;
						int records = remoteLog(greedy);
						mLogger.info("Log Records Pushed Successfully: %s", records);
					} catch (Throwable cause) {
						mLogger.error("An error occurred while sending logs data to Obrezo.com: %s.", cause);
					}
				}
			}
		};
	}
	
	/**
	 * Returns the number of byte arrays sent, with split pieces counted separately, or 0 if
	 * nothing was collected. The records have already left the queue, so on an exception they are
	 * not sent.
	 */
	private int remoteLog(boolean greedy) throws IOException, InterruptedException {
		List<byte[]> logRecords = collectLogRecords(greedy);
		if (logRecords.isEmpty()) {
			mLogger.info("No Log Records Collected.");
			return 0;
		}
		ListIterator<byte[]> logRecordsIt = logRecords.listIterator();
		// Each call sends one request with as many arrays as fit in MAX_SIZE_CHUNK. The iterator
		// is left at the first array not yet sent.
		while(logRecordsIt.hasNext()) {
			remoteLogRecords(logRecordsIt);
		}
		
		return logRecords.size();
	}
	
	/**
	 * Retries after exceptions and after status codes outside 2xx and 4xx, waiting 100, 200, 400
	 * ms and so on. Throws ObreZoRemoteLoggerException when retries run out or the error is not
	 * recoverable.
	 */
	private void remoteLogRecords(ListIterator<byte[]> logRecordsIt) throws InterruptedException {
		boolean retryPush;
		long wait = 100;
		int retryCount = 0;
		boolean success;
		int firstIndex = logRecordsIt.nextIndex();
		do {
			// Each attempt starts again from the first array of this request.
			while (logRecordsIt.nextIndex() > firstIndex) {
				logRecordsIt.previous();
			}
			try {
				int statusCode = pushLogRecords(logRecordsIt);
				success = isSuccess(statusCode);
				if (!success) {
					mLogger.error("Log events push failed.");
					retryPush = isErrorRecoverable(statusCode);
				} else {
					mLogger.info("Log Records push succeeded.");
					retryPush = false;
				}
			} catch (Throwable cause) {
				mLogger.error("An error occurred while pushing log records %s.", cause.toString());
				success = false;
				retryPush = true;
			}
			if (retryPush) {
				Thread.sleep(wait);
				wait *= 2;
			}			
		} while (retryPush && retryCount++<MAX_ERROR_RETRY);
		if (retryPush) {
			throw new ObreZoRemoteLoggerException("Could Not Send Log Records To Obrezo.com. Max Retry exceeded.");
		}
		if (!success) {
			throw new ObreZoRemoteLoggerException("An unrecoverable error occurred.");
		}	
	}
	
	private boolean isSuccess(int statusCode) {
		return statusCode == API_RESP_CODE_OK;
	}
	
	/**
	 * Classifies by the first digit: 503 gives '5', which is retried, and 404 gives '4', which is
	 * not. A -1 status gives '-', which is retried.
	 */
	private boolean isErrorRecoverable(int statusCode) {
		char errorClass = (""+statusCode).charAt(0);
		mLogger.info("Error class is %cxx.", errorClass);
		return errorClass != '4' && errorClass != '2';
	}
	
	/**
	 * Makes up to MAX_ERROR_RETRY attempts, sleeping 10, 20, 40, 80 and 160 ms after each failure,
	 * then throws.
	 */
	private HttpURLConnection buildConnection() throws InterruptedException {
		long wait = MIN_WAIT;
		int i=0;
		while(i < MAX_ERROR_RETRY) {
			try {
				return mConnBuilder.buildNewConnection();
			} catch (Throwable cause) {
				mLogger.error("Cannot build connection. Trying again later: %s.", cause);
				Thread.sleep(wait);
				wait *= 2;
				i++;
			}
		}
		throw new CannotEnstablishConnectionException();
	}
	
	private boolean isCollectTimePassed(long timeStart, boolean greedy) {
		return  (System.currentTimeMillis()-timeStart) > MAX_COLLECT_TIME || (mStopped && !greedy);
	}
	
	/**
	 * When not greedy, blocks in slices of up to MAX_QUEUE_WAIT for whatever is left of the
	 * collect window. For example, 3200 ms elapsed leaves 1800 ms. When greedy, maxWait is 0, so
	 * it makes a single poll that does not block.
	 */
	private String poll(long timeStart, boolean greedy) throws InterruptedException {
		long maxWait = 0L;
		if (!greedy) {
			maxWait = MAX_COLLECT_TIME - (System.currentTimeMillis() - timeStart);
			if (maxWait < 0) {
				return null;
			}
		}
		String data;
		long wait = Math.min(maxWait, MAX_QUEUE_WAIT);
		long pollingStart = System.currentTimeMillis();
		long elapsed = 0L;
		while(elapsed <= maxWait) {
			data = mLogQueue.poll(wait, TimeUnit.MILLISECONDS);
			// Once stopped, returns on the first empty poll instead of waiting out the window.
			if (data != null || mStopped) {
				return data;
			}
			elapsed = System.currentTimeMillis() -pollingStart;
		}

		return null;
	}
	
	private List<byte[]> collectLogRecords(boolean greedy) throws InterruptedException {
		mLogger.info("Collecting log events.");
		LinkedList<byte[]> logRecords = new LinkedList<byte[]>();
		long logRecordsSize = 0;
		try {
			long timeStart = System.currentTimeMillis();
			while(logRecordsSize < MAX_SIZE_TO_SEND  && !isCollectTimePassed(timeStart, greedy)) {
				String logRecord = poll(timeStart, greedy);
				if (logRecord == null) {
					mLogger.info("No log message found in queue.");
					break;
				}
				byte []buff = logRecord.getBytes(CHARSET);
				logRecordsSize += buff.length;
				logRecords.add(buff);
				mLogger.info("Collected log recod: %s", logRecord);
			}
		} catch (Throwable cause) {
			mLogger.error("An error occurred while collecting log events." +
				"Pushing log records already collected: %s.", cause);
		}

		// Only the last record can push the total past MAX_SIZE_CHUNK. Splitting it keeps every
		// array within MAX_SIZE_CHUNK, so each request takes at least one array and sending always
		// moves forward.
		if (logRecordsSize > MAX_SIZE_CHUNK) {
			byte []last = logRecords.removeLast();
			List<byte[]> splits = split(last, MAX_SIZE_CHUNK);
			logRecords.addAll(splits);
		}
		return logRecords;
	}
	
	private static List<byte[]> split(byte[] arr, int maxSize) {
		// For example, 1,100,000 bytes with a maxSize of 510000 gives pieces of 510000, 510000 and
		// 80000.
		List<byte[]> arrs = new ArrayList<byte[]>(arr.length/maxSize+1);
		for (int idx=0; idx < arr.length; ) {
			int length = Math.min(maxSize, arr.length-idx);
			byte[] split = new byte[length];
			System.arraycopy(arr, idx, split, 0, length);
			arrs.add(split);
			idx += length;
		}
		return arrs;
	}
	
	/**
	 * Opens one connection per request and always disconnects it, including after a failure.
	 */
	private int pushLogRecords(ListIterator<byte[]> logRecordsIt) throws IOException, InterruptedException {
		mLogger.info("Pushing log records.");
		HttpURLConnection conn = buildConnection();
		int retCode=0;
		try {
			OutputStream out = conn.getOutputStream();
			BufferedOutputStream bout = new BufferedOutputStream(out);
			pushLogRecords(bout, logRecordsIt);
			bout.flush();
			
			// The body must be complete before getResponseCode sends the request and reads the
			// reply.
			bout.close();
			retCode = conn.getResponseCode();
			if (retCode != API_RESP_CODE_OK) {
				String errorMsg = conn.getHeaderField(HEADER_ERROR_FIELD);
				mLogger.error("Request error code=%s,message=%s", retCode, errorMsg);	
			}
		} finally {
			try {
				conn.disconnect();
			} catch (Throwable cause) {
				mLogger.error("An error occurred while closing connection: %s.", cause.getMessage());
			}
		}
		return retCode;
	}
	
	/**
	 * Writes the records back to back with no separator between them.
	 */
	private void pushLogRecords(OutputStream out, ListIterator<byte[]> logRecordsIt) throws IOException {
		long size = 0L;
		while(logRecordsIt.hasNext()) {
			byte[] logRecord = logRecordsIt.next();
			size += logRecord.length;
			// Responsibility of builder to make sure its not possible
			if(size > MAX_SIZE_CHUNK) {
				// Steps back so that the next request starts with the record that did not fit.
				logRecordsIt.previous();
				return; 
			}
			out.write(logRecord);
			// Skips building a String copy of each record when the logger is silent.
			if (mLogger.isLoggerEnabled()) {
				mLogger.info("Log Record Push Initiated:%s" , new String(logRecord));
			}
		}
	}
}
