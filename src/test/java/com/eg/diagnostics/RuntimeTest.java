/*
 * Exercises the runtime singletons. BtmScheduler must run work on its named daemon thread and
 * honour delays. Its rejection handler must throw once an executor is shut down. RuntimeFlags must
 * start false and switch both ways, and ThreadMxBeanProvider must hand out the platform thread
 * bean. The flags are static, so the flag test puts them back at its end.
 */
package com.eg.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RuntimeTest {

	@Test
	void schedulerRunsTasksOnItsNamedDaemonThreads() throws Exception {
		BtmScheduler scheduler = BtmScheduler.getInstance();
		assertSame(scheduler, BtmScheduler.getInstance());

		// The task returns the thread it ran on, so its name and daemon flag can be checked.
		Thread ran = scheduler.submit(Thread::currentThread).get(5, TimeUnit.SECONDS);
		assertEquals("B.T.M Scheduler", ran.getName());
		assertTrue(ran.isDaemon());
		long start = System.nanoTime();
		assertEquals("later", scheduler.schedule(() -> "later", 100, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
	}

	@Test
	void schedulerRejectsTasksOnceShutDown() {
		ScheduledThreadPoolExecutor stopped = new ScheduledThreadPoolExecutor(1);
		// Only the handler is borrowed, and a fresh executor is shut down so that any execute is
		// rejected. The preemptive timeout fails the test if the handler blocks instead of
		// throwing.
		stopped.setRejectedExecutionHandler(BtmScheduler.getInstance().getRejectedExecutionHandler());
		stopped.shutdown();
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(RejectedExecutionException.class, () -> stopped.execute(() -> { })));
	}

	@Test
	void runtimeFlagsStartOffAndSwitch() {
		assertFalse(RuntimeFlags.getEnabled());
		assertFalse(RuntimeFlags.getPaused());
		RuntimeFlags.setEnabled(true);
		RuntimeFlags.setPaused(true);
		assertTrue(RuntimeFlags.getEnabled() && RuntimeFlags.getPaused());
		// Resets both flags so later tests that expect them off still pass.
		RuntimeFlags.setEnabled(false);
		RuntimeFlags.setPaused(false);
	}

	@Test
	void threadMxBean() {
		assertSame(ManagementFactory.getThreadMXBean(), ThreadMxBeanProvider.getThreadMxBean());
		assertTrue(ThreadMxBeanProvider.getThreadMxBean().getThreadCount() > 0);
	}
}
