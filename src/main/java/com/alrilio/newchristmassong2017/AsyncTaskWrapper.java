package com.alrilio.newchristmassong2017;

/**
 * A background task as its listener sees it: a task that delivers one result of type T and can be
 * cancelled.
 */
public interface AsyncTaskWrapper<T>
{
    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();
}
