// Stand-in for Minecraft 1.20.1 ReentrantThreadExecutor (intermediary class_4093): the client's task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_4093<R extends Runnable> implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The thread that runs the tasks; set by the host before it starts. */
    public volatile Thread thread;

    @Override public void execute(Runnable task) { if (Thread.currentThread() == thread) task.run(); else tasks.add(task); }

    public boolean method_18854() { return Thread.currentThread() == thread; }

    public void method_5383() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
}
