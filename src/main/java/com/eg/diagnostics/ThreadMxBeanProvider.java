/*
 * Fetches the platform ThreadMXBean lazily, once, under a double-checked lock on the class. Every
 * later caller gets that same instance.
 */
package com.eg.diagnostics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadMxBeanProvider {

    private static ThreadMXBean threadMxBean = null;

    private ThreadMxBeanProvider() {

    }

    public static ThreadMXBean getThreadMxBean() {
        
        if(threadMxBean == null) {
            
            synchronized (ThreadMxBeanProvider.class) {
                
                if(threadMxBean == null) {
                    
                    try{
                        // If this lookup throws, the field stays null. This call then returns
                        // null, and the next call tries again.
                        threadMxBean = ManagementFactory.getThreadMXBean();
                    } catch (Exception e) {
                        AppLogger.LOGGER.error("Exceprion while initializing the ThreadMx Bean ");
                    }
                }
            }
        }
        return threadMxBean;
    }

}
