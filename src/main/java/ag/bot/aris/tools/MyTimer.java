/*
 * Wraps java.util.Timer and Handler to run a task once after a delay, or repeatedly at a fixed
 * rate. Each Timer runs on its own background thread. timeout and interval return the Timer so the
 * caller can stop it through cancel, while timeoutOnce cancels its own timer.
 */
package ag.bot.aris.tools;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 *定时器操作
 *
 */
public class MyTimer {

    /**
     *定时器操作
     *
     */
    public static Timer timeout(long timeout, TimerTask task) {
        Timer t = new Timer();
        t.schedule(task, timeout);
        return t;
    }

    /**
     * One-shot timer whose thread ends once the task has run.
     */
    public static void timeoutOnce(long timeout, final TimerTask task) {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
                // Cancelling after the task lets the timer thread end, because no reference to
                // this Timer is returned.
                t.cancel();
            }
        }, timeout);
    }

    /**
     *定时器操作
     *
     */
    public static Timer interval(long timeout, long interval, TimerTask task) {
        Timer t = new Timer();
        t.scheduleAtFixedRate(task, timeout, interval);
        return t;
    }

    /**
     *定时器操作
     *
     */
    public static Timer interval(long interval, TimerTask task) {
        // The first run waits one full interval, so interval(500, task) fires at 500, 1000, 1500
        // ms.
        return interval(interval, interval, task);
    }

    /**
     *关闭定时器
     */
    public static void cancel(Timer t) {
        if (t != null) {
            t.cancel();
            t.purge();
        }
    }

    /**
     *
     * 延时执行任务
     */
    public static void postDelayed(long timeout, Runnable run) {
        // new Handler() binds to the calling thread's Looper, so the caller must run on a thread
        // that has one.
        new Handler().postDelayed(run, timeout);
    }

}
