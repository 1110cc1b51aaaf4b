package com.vellavel.abcbacore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the job scheduler behind JobIntentService (Robolectric's drops the work): keeps the
 * enqueued work so a test runs it through the service as the scheduler would.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService
{
    private static final List<Object[]> _queue = new ArrayList<>();

    @Implementation
    public static void enqueueWork(Context context, ComponentName component, int jobId, Intent work)
    {
        _queue.add(new Object[] { component, work });
    }

    /** Runs the queued work in order; returns how much ran. */
    @SuppressWarnings("unchecked")
    public static int runQueued() throws Exception
    {
        int count = 0;
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!_queue.isEmpty()) {
            Object[] work = _queue.remove(0);
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(((ComponentName) work[0]).getClassName());
            onHandleWork.invoke(Robolectric.setupService(type), work[1]);
            count++;
        }
        return count;
    }

    @Resetter
    public static void reset()
    {
        _queue.clear();
    }
}
