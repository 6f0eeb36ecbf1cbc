package ru.cynelin.agent.utils.thread;

import java.util.concurrent.LinkedBlockingDeque;

public class SimpleMostRecentQueue extends LinkedBlockingDeque<Runnable> {
    public SimpleMostRecentQueue() {
        // Capacity 2 while offer keeps at most one element.
        super(2);
    }

    // Drops any pending tasks so that only the most recently offered one is kept
    @Override
    public boolean offer(Runnable runnable) {
        // Clearing before offering means a pending task is silently discarded, not rejected.
        clear();
        return super.offer(runnable);
    }
}
