// Stand-in for the host server's API: the server's thread pool.
package com.wm.app.b2b.server;

/**
 * Runs targets on server threads.
 */
public class ThreadManager
{
    /** Starts the target on a new daemon thread. */
    public static void runTarget(Runnable target)
    {
        Thread t = new Thread(target, target instanceof Thread ? ((Thread) target).getName() : "server-thread");
        t.setDaemon(true);
        t.start();
        System.out.println("server thread started: " + target.getClass().getSimpleName());
    }
}
