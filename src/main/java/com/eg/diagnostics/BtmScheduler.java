/*
 * Holds one shared scheduler with five daemon pool threads, built on first use by getInstance
 * under a double-checked lock on the class. Threads are created by a custom factory and named
 * "B.T.M Scheduler". A custom handler deals with tasks the pool refuses. beforeExecute and
 * afterExecute wrap the inherited hooks and swallow ThreadExecutionFailure, so it never reaches
 * the worker.
 */
package com.eg.diagnostics;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class BtmScheduler extends ScheduledThreadPoolExecutor{

	/**
	 * Volatile, so a thread that reads a non-null value also sees the scheduler's factory and
	 * handler, which are set before the assignment below.
	 */
	private static volatile BtmScheduler instance = null;

	private BtmScheduler(int poolSize) {
		super(poolSize); 
	}

	public static BtmScheduler getInstance(){
		if(instance == null){

			synchronized(BtmScheduler.class){

				if(instance == null){
					// The five core threads form a fixed pool.
					BtmScheduler scheduler = new BtmScheduler(5);

					scheduler.setThreadFactory(new ThreadFactory() {

						@Override
						public Thread newThread(Runnable r) {

							try{
								Thread thread = new Thread(r);
								thread.setName("B.T.M Scheduler");
								// Daemon threads do not keep the JVM running once all other
								// threads end.
								thread.setDaemon(true);
								return thread;
							} catch(ThreadExecutionFailure tee){
								return null;
							}
						}
					});

					scheduler.setRejectedExecutionHandler(new RejectedExecutionHandler() {

						@Override
						public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
							// Runs on the submitting thread, which is held two seconds before the
							// task is handed to execute() again; a shut down scheduler refuses it.
							if (executor.isShutdown()) {
								throw new RejectedExecutionException("B.T.M Scheduler is shut down");
							}
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							executor.execute(r);
						}
					});
					// Published only after the factory and handler are set, so no caller ever gets
					// a half-configured scheduler.
					instance = scheduler;
				}
			}
		}
		return instance;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {

		try{
			super.beforeExecute(t, r);
		} catch (ThreadExecutionFailure tee){
			// Ignore
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		try{
			super.afterExecute(r, t);
		} catch(ThreadExecutionFailure tee){
			// Ignore
		}

	}

}
