/*
 * Creates unstarted threads for the given tasks at minimum Java priority, so pooled background
 * work yields to other threads.
 */
package com.jalnovia.harmony.core;

import android.support.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

public class ProcessPriorityThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(@NonNull Runnable r) {
        Thread th = new Thread(r);
        th.setPriority(Thread.MIN_PRIORITY);
        return th;
    }
}
