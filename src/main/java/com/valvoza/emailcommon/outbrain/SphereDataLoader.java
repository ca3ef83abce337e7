/*
 * Runs the sphere network work on a bounded thread pool and reports results through a Callback.
 * Each public load or feedback method builds a task around the shared TaskContext and
 * SphereRequestFactory. It returns early when mTasksQueue reports an equal task, and otherwise
 * submits the task. The load methods attach a listener that runs on the same pool, checks the
 * task's outcome and then calls the matching Callback method. initSphereLoaderIfNeeded fetches the
 * user id into the request factory, records the ads tracking status and counts down the
 * TaskContext init latch.
 */
package com.valvoza.emailcommon.outbrain;

import android.content.Context;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.outbrain.model.Topic;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Loads the sphere data asynchronously - the network calls run through an executor
 */
public class SphereDataLoader {
	private static Logger LOG = Logger.getLogger(SphereDataLoader.class);

	/**
	 * Each method is called on a pool thread, only after the matching load task finished without
	 * exception; a failed task is logged and no method is called.
	 */
	public interface Callback {
		
		void onRecommendationsLoaded(String categoryId);

		void onMoreRecommendationsLoaded(String categoryId);

		void onRecommendedCategoriesLoaded();

		void onRecommendedSitesLoaded();
	}

	/**
	 * With a bounded ArrayBlockingQueue, ThreadPoolExecutor keeps 4 core threads and starts the
	 * fifth only once all 150 queue slots are taken; with the queue full and 5 threads busy,
	 * submit throws RejectedExecutionException.
	 */
	private final int EXECUTOR_THREADS = 5;
	private final int EXECUTOR_CORE_THREADS = 4;
	private final int TASKS_QUEUE_LENGTH = 150;
	/**
	 * Passed to the executor as milliseconds, so an idle thread above the core count ends after
	 * 60000 ms.
	 */
	private final long KEEP_ALIVE_THREAD = 60000; // 1 minute

	private ListeningExecutorService mExecutor;
	/**
	 * This same queue is handed to the executor, so it holds only submitted work still waiting for
	 * a thread; the early-return checks below read it.
	 */
	private BlockingQueue<Runnable> mTasksQueue = new ArrayBlockingQueue<Runnable>(TASKS_QUEUE_LENGTH);

	private Context mContext;
	private SphereDataCache mCache;
	private SphereRequestFactory mRequestFactory;
	private Callback mCallback;
	/**
	 * Set before the user-id task is submitted, so later calls return at once, even if that task
	 * failed; a failed initialization is not retried by this instance.
	 */
	private boolean mIsInitialized;
    private TaskContext mTaskContext;
	/**
	 * Stays Unknown until the user-id task succeeds, because only the init listener overwrites it.
	 */
	private GetUserIdResponse.UserAdsTrackingStatus mAdsTrackingStatus = GetUserIdResponse.UserAdsTrackingStatus.Unknown;
	

	public SphereDataLoader(Context context, Callback callbackListener, SphereDataCache cache) {
		mContext = context;
		ExecutorService wrapedExecutorService = new ThreadPoolExecutor(EXECUTOR_CORE_THREADS, EXECUTOR_THREADS, KEEP_ALIVE_THREAD,
				TimeUnit.MILLISECONDS, mTasksQueue);
		// The Guava decorator makes submit return a ListenableFuture, which the load methods need
		// so they can attach completion listeners.
		mExecutor = MoreExecutors.listeningDecorator(wrapedExecutorService);
		mCallback = callbackListener;
		mCache = cache;
		// The same TaskContext instance, wrapping the shared cache, is passed to every task this
		// loader creates.
		mTaskContext = new TaskContext(mCache);
		mRequestFactory = new SphereRequestFactory();
	}

	public void initSphereLoaderIfNeeded() {
		if (mIsInitialized) {
			return;
		}
		mIsInitialized = true;
		LogMF.info(LOG, "About to start initialization for sphere", null);
		GetUserIdTask task = new GetUserIdTask(mContext);
		if (mTasksQueue.contains(task)) {
			return;
		}
		final ListenableFuture<GetUserIdResponse> future = mExecutor.submit(task);
		// The listener is queued on mExecutor, so it takes a pool thread and only runs after the
		// future is done.
		future.addListener(

		new Runnable() {
			@Override
			public void run() {
				try {
					LogMF.info(LOG, "Sphere initialization callback", null);
					// The future is already complete here, so the zero timeout never waits; a task
					// failure surfaces as ExecutionException and lands in the catch.
					GetUserIdResponse result = future.get(0, TimeUnit.MICROSECONDS);
					mRequestFactory.setUserId(result.userId);
					mAdsTrackingStatus = result.trackingStatus;
					// Counted down only on success; if fetching the user id fails, the latch is
					// never released by this code.
					mTaskContext.getWaitForInitLatch().countDown();
					LogMF.info(LOG, "Sphere initialization completed succesfull", null);
				} catch (Exception e) {
					LOG.error("Failed to get userId. Sphere will not work", e);
				}
			}
		}, mExecutor);
	}

	public void loadRecommendations(final String categoryId) {
		LogMF.info(LOG, "Creating load recommendations task: {0}", categoryId);
		final LoadRecommendationsTask task = new LoadRecommendationsTask(mTaskContext, mRequestFactory, categoryId);
		if (mTasksQueue.contains(task)) {
			return;
		}
		final ListenableFuture<Void> future = mExecutor.submit(task);
		future.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					// Rethrows the task's failure, if any, so the callback below is reached only
					// for a successful load.
					future.get(0, TimeUnit.MICROSECONDS);
					LogMF.info(LOG, "Load recommendations task completed: {0}", categoryId);
					mCallback.onRecommendationsLoaded(categoryId);
				} catch (Exception e) {
					LOG.error("Failed to get response from the executor. Recommendations are not loaded", e);
					Log.e("DEBUG", "Failed to get response from the executor", e);
				}
			}
		}, mExecutor);
	}

	public void loadMoreRecommendations(String categoryId, int startIndex, String contextId) {
		LogMF.info(LOG, "Creating load more recommendations task: {0}", categoryId);
		// final copy of categoryId for use in the listener
		final String finalCategoryId = categoryId;
		// startIndex and contextId come from SphereManager, which derives them from the cached
		// count and context id of the category.
		final LoadMoreRecommendationsTask task = new LoadMoreRecommendationsTask(mTaskContext, mRequestFactory, categoryId,
				contextId, startIndex);
		if (mTasksQueue.contains(task)) {
			return;
		}
		final ListenableFuture<Void> future = mExecutor.submit(task);
		future.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					future.get(0, TimeUnit.MICROSECONDS);
					LogMF.info(LOG, "Load more recommendations task completed: {0}", finalCategoryId);
					mCallback.onMoreRecommendationsLoaded(finalCategoryId);
				} catch (Exception e) {
					LOG.error("Failed to get response from the executor. Recommendations are not loaded", e);
				}
			}
		}, mExecutor);
	}

	public void loadRecommendedCategories() {
		LogMF.info(LOG, "Creating load categories task", null);
		final LoadCategoriesTask task = new LoadCategoriesTask(mTaskContext, mRequestFactory);
		if (mTasksQueue.contains(task)) {
			return;
		}
		final ListenableFuture<Void> future = mExecutor.submit(task);
		future.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					// Plain get() does not block here either, since the listener only fires after
					// the future completes.
					future.get();
					LogMF.info(LOG, "Load categories task completed", null);
					mCallback.onRecommendedCategoriesLoaded();
				} catch (Exception e) {
					LOG.error("Failed to get response from the executor. loadRecommendedCategories failed", e);
				}
			}
		}, mExecutor);
	}

	public void loadRecommendedSites() {
		LogMF.info(LOG, "Creating load recommendations sites task", null);
		final LoadSitesTask task = new LoadSitesTask(mContext, mTaskContext, mRequestFactory);
		if (mTasksQueue.contains(task)) {
			return;
		}
		final ListenableFuture<Void> future = mExecutor.submit(task);
		future.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					future.get();
					LogMF.info(LOG, "Load recommendations sites task completed", null);
					// Runs before the callback; if prefetching throws, the catch logs it and
					// onRecommendedSitesLoaded is not called.
					prefetchRecommendedSites();
					mCallback.onRecommendedSitesLoaded();
				} catch (Exception e) {
					LOG.error("Failed to get response from the executor. loadRecommendedCategories failed", e);
				}
			}
		}, mExecutor);
	}

	public void interestedInRecommendation(Recommendation recommendation) {
		InterestedHateosTask task = new InterestedHateosTask(mTaskContext, mRequestFactory, recommendation.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		// Nothing keeps the returned future, so the outcome of this request is not observed or
		// reported here; the same holds for the other feedback methods below.
		mExecutor.submit(task);
	}

	public void notInterestedInRecommendation(Recommendation recommendation) {
		NotInterestedHateosTask task = new NotInterestedHateosTask(mTaskContext, mRequestFactory,
				recommendation.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public void resetInterestedInRecommendation(Recommendation recommendation) {
		ResetHateosTask task = new ResetHateosTask(mTaskContext, mRequestFactory, recommendation.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public void likeSite(Site site) {
		// Sites and topics reuse the recommendation feedback tasks: like sends
		// InterestedHateosTask and unlike sends ResetHateosTask, each with the object's own URL.
		InterestedHateosTask task = new InterestedHateosTask(mTaskContext, mRequestFactory, site.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public void unlikeSite(Site site) {
		ResetHateosTask task = new ResetHateosTask(mTaskContext, mRequestFactory, site.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public void likeTopic(Topic topic) {
		InterestedHateosTask task = new InterestedHateosTask(mTaskContext, mRequestFactory, topic.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public void unlikeTopic(Topic topic) {
		ResetHateosTask task = new ResetHateosTask(mTaskContext, mRequestFactory, topic.getInteresedUrl());
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public void reportListViewed(String reportUrl) {
		SimpleHateosTask task = new SimpleHateosTask(mTaskContext, mRequestFactory, reportUrl);		
		if (mTasksQueue.contains(task)) {
			return;
		}
		mExecutor.submit(task);
	}

	public GetUserIdResponse.UserAdsTrackingStatus getAdsTrackingStatus() {
		return mAdsTrackingStatus;
	}
	
	/**
	 * prefetch the preloaded sites
	 */
	public void prefetchRecommendedSites() {
		// Runs on the calling thread; when reached from loadRecommendedSites, that is a pool
		// thread. It passes the cache's current preloaded sites and the same Callback.
		PrefetchSitesTaskManager.prefetch(mContext, mTaskContext, mRequestFactory, mCache.getPreloadedSites(),
				mCallback);
	}
}
