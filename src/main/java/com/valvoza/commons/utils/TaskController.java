/*
 * Runs a digestion Callable inside a database transaction on the caller's own thread, and lets
 * another thread stop it first gracefully and then, if needed, with Thread.stop. runTask calls
 * runDigestion, which passes runInTransaction to dbProxy.callInTransaction; runInTransaction then
 * calls callDigestion, and the outcome is mapped to an OK, STOPPED or UNKNOWN_ERROR IntegerResult.
 * stop() marks the current transaction as stopping and starts a timer thread. After stopWaitMillis
 * that thread calls stopViolent, which stops the digestion thread only if the same transaction is
 * still running. The flags and digestionContextId are changed under the one lock object, and the
 * setters must be called before runTask.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.exceptions.DigestionGracefulStopThrowable;
import com.valvoza.commons.exceptions.DigestionStoppedException;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class TaskController {
	/**
	 * How long stopThreadViolently waits for its helper thread's Thread.stop call to return before
	 * reporting failure.
	 */
	private static final long threadStopTimeoutMillis = 10000;

	// Makes sure we don't fill a machine with threads that are stuck on stop.
	private static final long maxThreadStopAttempts = 20;
	private static final Logger logger = Logger.getLogger(TaskController.class);
	
	// Number of thread stop calls that have started but not yet returned.
	private static volatile long threadStopCount = 0;
	
	Callable<Integer>digestionCallable;
	/**
	 * The thread running the current digestion; it is set at the start of runDigestion and cleared
	 * in its finally block, and both isStopPossible and the Thread.stop helper read it.
	 */
	Thread digestionThread;
	private InternalCurrentTransactionManager currentTransactionManager;
	/**
	 * Delay between a graceful stop and the violent-stop check, read when stop() launches the
	 * timer thread.
	 */
	private int stopWaitMillis;
	private boolean shouldActuallyViolentlyStop;
	
	/**
	 * Guards the start and end of a transaction against stop() and stopViolent(), so that each of
	 * them sees a consistent set of flags.
	 */
	private final Object lock = new Object();
	/**
	 * True from the start of a transaction until its first graceful stop or its end, so only one
	 * graceful stop is issued per transaction.
	 */
	private volatile boolean stopAllowed = false; // TODO -consider changing volatile to synchronized ?
	/**
	 * Gates violent stopping; it is cleared when the transaction ends and by stopViolent itself.
	 */
	private volatile boolean inTransaction = false; // TODO -consider changing volatile to synchronized ?
	
	// True while the ending transaction is waiting for the lock to mark itself as no longer in transaction
	// (not inside the synchronized block).
	private volatile boolean transactionEnding = false; 
	
	/**
	 * Incremented once when a transaction starts and once when it ends, so it is odd while one
	 * runs: from 0, the first transaction runs as 1 and ends at 2.
	 */
	private volatile int digestionContextId = 0;

	
	
	/**
	 * Runs one digestion and flushes the DB cache for any result other than OK; for a null or -1
	 * result this is the only flush, while the exception paths have already flushed inside
	 * runDigestion.
	 */
	public IntegerResult runTask(
			IInternalDBProxy dbProxy,  Callable<Integer> digestionCallable){
		IntegerResult res = runDigestion(dbProxy, digestionCallable);
		if (res.getStatus() != ExternalResultsStatus.OK){
			flushCacheAfterError(dbProxy);
		}
		return res;
	}
	
	
	/**
	 * Important: this method assumes that no other digestion is running - the synchronized lock is for 
	 * the stop() method, and the digestion context id - not for two simultaneous digestions!
	 */
	private IntegerResult runDigestion(
			IInternalDBProxy dbProxy,  Callable<Integer> digestionCallable){
		StateCounterUtil resultCounter = StatisticsCollector.getStateCounterUtilByName("DigestionRunResultCounter");
		if (digestionThread != null){
			logger.error("_thread is not null! The effect of this is unknown (probably none, but not certainly...");
			digestionThread = null;
		}
		// The caller's thread is recorded because the digestion runs synchronously on it, and it
		// is the thread that a violent stop targets.
		digestionThread = Thread.currentThread();
		Integer res = -1;
		try {
			this.digestionCallable = digestionCallable;
			// The anonymous Callable only forwards to runInTransaction, so the flags are set and
			// reset inside the transaction that callInTransaction opens.
			res = (Integer) dbProxy.callInTransaction(new Callable() {
				@Override
				public Object call() throws Exception {
					return callDigestionInTransaction();
				}

				public Integer callDigestionInTransaction() throws Exception {
					return runInTransaction();
				}

			}); 
			// callDigestion returns -1 for a null callable, for a null result or when the callable
			// itself returns -1, and all three count as an internally handled error; a result of
			// 7, for example, becomes OK with 7.
			if (res == null || res == -1){
				resultCounter.addToValue("Internally handled error", 1);
				return new IntegerResult(ExternalResultsStatus.UNKNOWN_ERROR, -1);
			} else {
				resultCounter.addToValue("Success", 1);
				return new IntegerResult(ExternalResultsStatus.OK, res);
			}
		} catch (SQLException sqlException) {
			// The transaction failed, so the cache may hold data that was not committed.
			dbProxy.flushCache();
			// A graceful stop is reported as STOPPED only when the DigestionStoppedException
			// thrown by runInTransaction arrives as the cause of an SQLException from the proxy;
			// any other cause counts as an SQL error.
			Throwable causeOfSqlException = sqlException.getCause();
			if (causeOfSqlException instanceof DigestionStoppedException){
				logger.debug("Digestion has been stopped intentionally. This is normal flow. Returning -1 to indicate that the email was not digested (the transaction rolled back).");
				resultCounter.addToValue("Stopped", 1);
				return new IntegerResult(ExternalResultsStatus.STOPPED, -1);

			} else {
				logger.error("Unexpected SqlException when running digestion: ", sqlException);
				resultCounter.addToValue("sql exception", 1);
				return new IntegerResult(ExternalResultsStatus.UNKNOWN_ERROR, -1);
			}
		} catch (Exception exception){
			logger.error("Unexpected exception when running digestion: ", exception);
			resultCounter.addToValue("other exception", 1);
			dbProxy.flushCache();
			return new IntegerResult(ExternalResultsStatus.UNKNOWN_ERROR, -1);
		} finally {
			// Cleared on every exit, so isStopPossible refuses stops between runs and the next run
			// finds no leftover thread.
			digestionThread = null;
		}
	}

	private void flushCacheAfterError(IInternalDBProxy dbProxy) {
		logger.info("Encountered an error - flushing db cache.");
		dbProxy.flushCache();
		return;
	}
	
	/**
	 * Must run on digestionThread: it opens a stop window under the lock, runs the callable, and
	 * always closes the window in finally.
	 */
	private int runInTransaction() throws Exception  {
		try {
			logger.info("About to acquire lock for marking _isInTransaction = true");
			synchronized (lock) {
				logger.debug("Acquired lock for marking _isInTransaction = true");
				// All three flags and the odd context id are set in one locked step, so stop()
				// never sees a half-started transaction.
				inTransaction = true;
				transactionEnding = false;
				stopAllowed = true;
				
				digestionContextId ++;
				
				// Start the new transaction with a clean transaction manager.
				currentTransactionManager.clear();
			}
			
			// TODO - move logs inside sync block, but consider first how intense/disruptive is it.
			LogMF.info(logger, "Released lock for marking _stopAllowed = true. _digestionContextId is now [{0}]", digestionContextId);
			return callDigestion();
		} catch (Exception exception){
			logger.error("Unexpected error while running digestion in DB transaction: ", exception);
			throw exception;
		} catch (Throwable throwable){
			// A graceful stop is recognised by its cause; any other throwable is wrapped in the
			// unchecked UndeclaredThrowableException so that it can leave a method that declares
			// only Exception.
			Throwable cause = throwable.getCause();
			
			// A graceful stop is reported as DigestionStoppedException, so the transaction is rolled back.
			if (cause instanceof DigestionGracefulStopThrowable){
				logger.debug("Caught Throwable. This is normal flow - it means that stop() method was called while the transaction was running. Will print stack trace to help understand performance. The throwable type is " 
						+ throwable.toString(), cause);
				
				throw new DigestionStoppedException();
				
			} else {
				logger.warn("Caught Throwable. This might indicate the violent stop() method was called while the transaction was running. If not - this is a problem. The throwable type is " 
						+ throwable.toString(), cause);
				logger.warn("Throwable encountered is:", throwable);
				throw new UndeclaredThrowableException(throwable);
			}
		} finally {
			logger.info("About to acquire lock for marking _isInTransaction = false");
			// Set before waiting for the lock, so a stop() or stopViolent() holding the lock at
			// this moment sees it in isStopPossible and does not stop a digestion that is already
			// finishing.
			transactionEnding = true;
			synchronized (lock) {
				logger.debug("Acquired lock for marking _isInTransaction = false");
				inTransaction = false;
				stopAllowed = false;
				
				// The context id becomes even, so a pending timer thread for this transaction
				// finds a mismatch in canStopViolently and does nothing.
				digestionContextId ++;
				
				// Leave a clean transaction manager behind.
				currentTransactionManager.clear();
			}
			transactionEnding = false;
			// TODO - move logs inside sync block, but consider first how intense/disruptive is it.
			logger.info("Released lock for marking _isInTransaction = false");
			LogMF.info(logger, "Released lock for marking _stopAllowed = false. _digestionContextId is now [{0}]", digestionContextId);
		}
	}

	/**
	 * Maps a missing callable or a null result to -1, the value runDigestion treats as an
	 * internally handled error.
	 */
	private int callDigestion() throws Exception, Throwable {
		if (digestionCallable == null){
			logger.error("Can't run digestion - callable is null...");
			return -1;
		} else {
			Integer result = digestionCallable.call();
			return result == null ? -1 : result;
		}
	}
	
	/**
	 *  A _stop_ command.
	 *  
	 *  Note that this is a _stop_ command only - it will stop the process and not resume.
	 */
	public void stop(){
		logger.info("About to acquire lock for stopping.");
		synchronized(lock){
			try{
				logger.info("Successfully acquired lock for stopping.");
				// A graceful stop needs stopAllowed, no transaction that is ending, a known
				// digestion thread, and a caller other than that thread.
				if (canStopGracefully()){
					logger.debug("We can stop. Setting _stopAllowed to false so that stopping will not be possible until the next transaction is started.");
					
					// Prevents another graceful stop until the next transaction starts.
					stopAllowed = false;
					
					// Marked inside the lock, so the transaction cannot start or end in between.
					currentTransactionManager.markCurrentTransactionIsStopping();
					
					// This timer is stopped in stopViolent only when a violent stop is actually
					// attempted.
					StatisticsCollector.getPerformanceUtilByName("Stop time counter").start();
					
					logger.debug("Command to stop digestion gracefully has been executed.");
					
					// Stop violently later if the graceful stop did not finish in time.
					launchViolentStopThread();
				} else {
					// The case where we can't stop is already handled inside canStopGracefully().
					return;
				}
			} catch (Exception exception){
				// Exceptions are logged and swallowed; if the failure came after stopAllowed was
				// cleared, no further graceful stop is possible in this transaction.
				logger.error("caught exception while trying to send stop-digestion command: ", exception);
				return;
			}
		}
	}
	
	private void launchViolentStopThread() {
		// Get the context id for closure.
		final int digestionContextIdThatShouldBeStopped = digestionContextId;
		final int timeToWaitBetweenNormalStopAndViolentStopIfNeededMillis = stopWaitMillis;
		final boolean shouldActuallyViolentlyStop = this.shouldActuallyViolentlyStop;
		
		Thread callStopThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {

					LogMF.debug(logger, 
							"Launching violent stop method (that will stop digestion using Thread.stop() if needed). the digestion context to be stopped is [{0}]", 
							digestionContextIdThatShouldBeStopped);
					try {
						// Wait a bit, then violently stop digestion if we are still in the same context.
						Thread.sleep(timeToWaitBetweenNormalStopAndViolentStopIfNeededMillis);
					} catch (InterruptedException exception) {
						// An interrupt only shortens the wait, and the violent-stop check still
						// runs.
						logger.error("caught unexpected interrupt exception when waiting to stop violently if needed. We will continue as if this did not happen, and stop if needed. The digestion context id for which we're stopping: " 
									+ digestionContextIdThatShouldBeStopped,
									exception);
					}

					logger.debug("Finished waiting. We will now check if we need to stop violently.");
					// stopViolent re-checks everything under the lock, because the transaction may
					// have ended during the sleep.
					stopViolent(digestionContextIdThatShouldBeStopped,
							shouldActuallyViolentlyStop);

				} catch (Exception exception) {
					logger.error(
							"Caught exception when trying to stop violently if needed for digestion context id " 
							+ digestionContextIdThatShouldBeStopped,
							exception);
				}
			}
		});
		LogMF.debug(logger, 
				"About to launch a thread to invoke violent stop if we won't be able to stop gracefully. Current context id: [{0}]", 
				digestionContextIdThatShouldBeStopped);
		// The context id in the name ties the timer thread to the transaction it may stop.
		callStopThread.setName("ViolentStopIfNeeded " + digestionContextIdThatShouldBeStopped);
		callStopThread.start();
	}

	/*
	 * Stops the digestion thread violently if it is still running the given digestion context.
	 * Called from the thread launched by stop().
	 */
	public void stopViolent(int digestionContextIdThatShouldBeStopped,
			boolean shouldActuallyViolentlyStop) {
		logger.info("About to acquire lock for stopping violently (if needed), for context id " + digestionContextIdThatShouldBeStopped);
		synchronized(lock){
			try{
				logger.info("Successfully acquired lock for stopping violently (if needed), for context id " + digestionContextIdThatShouldBeStopped);
				// Proceeds only if the context id is unchanged; for example, stop() at id 5
				// followed by the transaction ending (id 6) makes this a no-op.
				if (canStopViolently(digestionContextIdThatShouldBeStopped)){
					logger.warn("We have failed to stop gracefully in a timely fashion, and will now stop digestion violently." +
							" Setting _violentStopAllowed to false so that stopping will not be possible again until the next transaction is started.");
					
					// Prevents another violent stop until the next transaction starts.
					inTransaction = false;
					// The stacks of every live thread are logged before the configuration is
					// checked, so they are logged even when the actual stop is skipped.
					logLiveThreadStacks();
					if (shouldActuallyViolentlyStop){
						StatisticsCollector.getStateCounterUtilByName("Stop statistics").addToValue("violent stop attempts", 1);
						StatisticsCollector.getPerformanceUtilByName("Stop time counter").stop();
						// This runs while the lock is held, so the digestion's finally block can
						// wait up to threadStopTimeoutMillis for it.
						boolean succeededStopping = stopThreadViolently();
						if (succeededStopping){
							logger.debug("Command to stop digestion thread violently has been executed.");
						} else {
							logger.debug("Failed to stop digestion thread violently.");
							StatisticsCollector.getStateCounterUtilByName("Stop statistics").addToValue("violent stop failed", 1);
						}
					} else {
						logger.warn("Skipping actual violent stop due to configuration value");
					}
				} else {
					// The case where we can't stop is already handled inside canStopViolently().
					return;
				}
			} catch (Exception exception){
				logger.error("caught exception while trying to send stop-digestion command: ", exception);
				return;
			} finally {
				logger.info("Releasing lock for stopping violently (if needed), for context id " + digestionContextIdThatShouldBeStopped);
			}
		}
		
	}


	private boolean stopThreadViolently() throws InterruptedException {
		
		// The count holds helper threads whose Thread.stop call has not returned; once it is above
		// 20, no new attempt is made and the result is failure.
		if (threadStopCount > maxThreadStopAttempts){
			LogMF.warn(logger, "Failed to run thread stop more than {0} times. Not running again.", maxThreadStopAttempts);
			return false;
		}
		
		// Thread.stop is issued from a separate helper thread so that this thread can give up
		// after a bounded join; a helper that never returns leaves the count incremented.
		Thread actualCallThreadStop = new Thread(new Runnable(){

			@Override
			@SuppressWarnings("deprecation")
			public void run() {
				logger.debug("Trying to stop thread.");
				synchronized (TaskController.class) {
					threadStopCount ++;
				}
				digestionThread.stop();
				synchronized (TaskController.class) {
					threadStopCount --;
				}
				logger.debug("Finished stopping thread.");
			}});
		
		actualCallThreadStop.setName("Run thread stop thread number" + threadStopCount);
		actualCallThreadStop.start();
		actualCallThreadStop.join(threadStopTimeoutMillis);
		
		boolean succeededStopping;
		// Success means only that the helper's stop call returned, not that the digestion thread
		// has finished.
		if ( ! actualCallThreadStop.isAlive()){
			succeededStopping = true;
		} else {
			succeededStopping = false;
		}
		
		if ( ! succeededStopping){
			LogMF.warn(logger, "Thread stop took more than {0} milliseconds to complete. This probably means thread.stop is stuck, and we'll have to wait for thread to die naturally.", threadStopTimeoutMillis);
		}
		
		return succeededStopping;
	}


	/**
	 * Logs one warning per live thread, with its name followed by its stack frames.
	 */
	private void logLiveThreadStacks() {
		Map<Thread, StackTraceElement[]> liveThreads = Thread.getAllStackTraces();
		for (Iterator<Thread> i = liveThreads.keySet().iterator(); i.hasNext(); ) {
		    Thread key = i.next();
		    StringBuilder sb = new StringBuilder();
		    sb.append("Thread " + key.getName() + "\n");
		    StackTraceElement[] trace = liveThreads.get(key);
		    for (int index = 0; index < trace.length; index++) {
		    	sb.append("\tat " + trace[index] + "\n");
		    }
		    logger.warn(sb.toString());
		}
	}


	/**
	 * Graceful stopping depends only on stopAllowed plus the shared checks in isStopPossible.
	 */
	private boolean canStopGracefully() {
		if ( ! stopAllowed){
			logger.debug("stop() called while not in transaction - doing nothing.");
			return false;
		} else {
			return isStopPossible();
		}
	}
	
	/**
	 * The context id comparison rejects a timer thread launched for an earlier transaction, even
	 * if a newer transaction is now running.
	 */
	private boolean canStopViolently(int digestionContextId) {
		if ( ! inTransaction){
			logger.debug("stopViolent() called while not in transaction - doing nothing.");
			return false;
		} else if (digestionContextId != this.digestionContextId){
			LogMF.debug(logger, "stopViolent called for digestion context [{0}], and the the digestion context has since advanced. Current context - [{1}]. Doing nothing.",
					digestionContextId,
					this.digestionContextId);
			return false;
		} else {
			return isStopPossible();
		}
	}
	
	/**
	 * Shared by both stop paths and always called under the lock; it rejects an ending
	 * transaction, a missing thread, and a call made from the digestion thread itself.
	 */
	private boolean isStopPossible(){
		if (transactionEnding){
			logger.debug("Rare scenario - the digestion is trying to acquire the lock but "
					+ "the stop thread (this thread) has beat it to it - we don't need to stop,"
					+ " digestion is stopping as it is.");
			return false;
		} else if (digestionThread == null){
			logger.error("stop() called but can't do anything, because we don't have a reference "
					+ "to the digestion thread. Doing nothing.");
			return false;
		} else {
			Thread currentThread = Thread.currentThread();
			// Threads are compared by id; a stop requested by the digestion thread would stop
			// itself, so it is refused.
			if (currentThread.getId() == digestionThread.getId()){
				logger.error("stop() called from digestion thread!!! This is a bug, it's not a proper use. Doing nothing.");
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This manager must be set before runTask, because runInTransaction clears it and stop() marks
	 * it.
	 */
	public void setCurrentTransactionManager(InternalCurrentTransactionManager currentTransactionManager) {
		this.currentTransactionManager = currentTransactionManager;
	}


	public void setTimeToWaitBetweenNormalStopAndViolentStopIfNeededMillis(
			int timeToWaitBetweenNormalStopAndViolentStopIfNeededMillis) {
		this.stopWaitMillis = timeToWaitBetweenNormalStopAndViolentStopIfNeededMillis;		
	}


	/**
	 * When false, stopViolent still logs every thread's stack but does not call Thread.stop.
	 */
	public void setShouldActuallyViolentlyStop(boolean shouldActuallyViolentlyStop) {
		this.shouldActuallyViolentlyStop = shouldActuallyViolentlyStop;
	}

}
