package com.alrilio.newchristmassong2017;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /**
     * The first tick comes one interval after start; starting a running timer does nothing.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
