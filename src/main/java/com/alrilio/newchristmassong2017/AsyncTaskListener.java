package com.alrilio.newchristmassong2017;

/**
 * Receives the life cycle of an AsyncTaskWrapper on the main thread: started, cancelled (no result
 * follows) or finished with its result, which may be null.
 */
public interface AsyncTaskListener<T>
{
    void startTask(AsyncTaskWrapper<T> task);

    void cancelTask(AsyncTaskWrapper<T> task);

    void finishTask(AsyncTaskWrapper<T> task, T result);
}
