package ru.cynelin.agent.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class ExecutorUtils {
    public static <T extends ExecutorService> T namedExecutor(Class clazz, Function<ThreadFactory, T> executorMaker) {
        return namedExecutor(clazz.getName(), executorMaker);
    }

    /**
     * Executor name is the class name plus '#' and the given name, e.g. "a.B#sync".
     */
    public static <T extends ExecutorService> T named(Function<ThreadFactory, T> executorMaker, Class clazz, String executorName) {
        return namedExecutor(clazz.getName() + '#' + executorName, executorMaker);
    }

    public static <T extends ExecutorService> T namedExecutor(String executorName, Function<ThreadFactory, T> executorMaker) {
        return namedExecutor(executorName, null, executorMaker);
    }

    /**
     * Each call builds a fresh factory, so thread numbering is never shared between executors.
     */
    public static <T extends ExecutorService> T namedExecutor(String executorName, String threadName, Function<ThreadFactory, T> executorMaker) {
        return executorMaker.apply(new ThreadFactory() {

            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Names run executorName[:threadName]-N with N starting at 1 per factory, e.g.
                // "Foo:io-1", "Foo:io-2"; the counter is atomic because pools may create threads
                // concurrently.
                Thread t = new Thread(r, executorName + (threadName == null ? "" : ':' + threadName) + '-' + threadNumber.getAndIncrement());
                // Threads inherit daemon status and priority from the creating thread, so both are
                // reset to keep pool threads non-daemon at normal priority.
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        });
    }

    /**
     * One worker with a queue that keeps only the latest task: while the worker is busy, each new
     * submit replaces whatever is still waiting.
     */
    public static ExecutorService singleThreadWithMostRecentQueue(Class clazz) {
        return namedExecutor(clazz,
                t -> new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new SimpleMostRecentQueue(), t));
    }

    public static ExecutorService singleThreadWithMostRecentQueue(String name) {
        return namedExecutor(name,
                t -> new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new SimpleMostRecentQueue(), t));
    }

    public static SimpleMostRecentQueue mostRecentQueue() {
        return new SimpleMostRecentQueue();
    }
}
