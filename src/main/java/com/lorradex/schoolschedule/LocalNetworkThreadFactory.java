/*
 * Hands every thread request to LocalNetworkApis.newIoThread, so executors built with this factory
 * get those threads.
 */
package com.lorradex.schoolschedule;

import java.util.concurrent.ThreadFactory;

public final class LocalNetworkThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable task) {
        return LocalNetworkApis.newIoThread(task);
    }
}
