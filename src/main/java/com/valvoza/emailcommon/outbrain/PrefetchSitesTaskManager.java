package com.valvoza.emailcommon.outbrain;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvoza.emailcommon.outbrain.model.Site;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Runs one PrefetchPreloadedSiteTask per site on a pool created for each call, then notifies the
 * callback once.
 */
public class PrefetchSitesTaskManager {
    private static final Logger LOG = Logger.getLogger(PrefetchSitesTaskManager.class);

    //Thread pool is from 5 to 5
    private static final int EXECUTOR_CORE_THREADS = 5;
    private static final int EXECUTOR_THREADS = 5;

    //A thread can stay alive for maximum of 5000 ms
    private static final long KEEP_ALIVE_THREAD = 5000;


    //Max queue size is 60
    private static final int TASKS_QUEUE_LENGTH = 60;

    private PrefetchSitesTaskManager(){
        //No instances
    }

    /**
     * The callback runs on a pool thread, not on the caller's thread.
     */
    public static void prefetch(final Context context, TaskContext taskContext, SphereRequestFactory requestFactorty, List<Site> sites, final SphereDataLoader.Callback callback) {
        BlockingQueue<Runnable> tasksQueue = new ArrayBlockingQueue<Runnable>(TASKS_QUEUE_LENGTH);
        // Core and max are both 5, so at most 5 tasks run at a time with 60 more queued. A 66th
        // pending submit is rejected by the default policy and throws from submit.
        ExecutorService wrapedExecutorService = new ThreadPoolExecutor(EXECUTOR_CORE_THREADS, EXECUTOR_THREADS, KEEP_ALIVE_THREAD, TimeUnit.MILLISECONDS, tasksQueue);
        final ListeningExecutorService executor = MoreExecutors.listeningDecorator(wrapedExecutorService);

        LogMF.info(LOG, "Creating prefetch task", null);
        // With null sites the method returns without calling the callback.
        if (sites == null) {
            return;
        }
        final List<ListenableFuture<Void>> siteTasks = new ArrayList<ListenableFuture<Void>>();
        for (Site site : sites) {
            PrefetchPreloadedSiteTask task = new PrefetchPreloadedSiteTask(taskContext, requestFactorty, site.getHref());
            if (tasksQueue.contains(task)) {
                //No need to continue
                return;
            }
            siteTasks.add(executor.submit(task));
        }

        final ListenableFuture<Void> lastTask = executor.submit(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The other threads may still be fetching, so wait for every site task; a failed
                // one counts as done.
                Futures.successfulAsList(siteTasks).get();
                return null;
            }
            
        });
        // The listener runs on the same executor after lastTask finishes, so get() returns at
        // once. Its failure is swallowed so that the callback is always called.
        lastTask.addListener(new Runnable() {
            @Override
            public void run() {
                //This will wait for the last task to complete. This way we'll know that all the previous task already executed.
                try {
                    lastTask.get();
                } catch (Exception e) {
                    //If failed, always call onRecommendedSitesLoaded. We want to make sure that we'll continue the process
                }
                //First, set default interested sites (in the memory cache)
                SphereManager.getInstance(context).setDefaultInterestedSites();
                
                LogMF.info(LOG, "Prefetch tasks completed. Shutdown the executor", null);
                callback.onRecommendedSitesLoaded();
                // Tasks already queued still run, but no new ones are accepted.
                executor.shutdown();
            }
            
        }, executor);
    
    }
}
