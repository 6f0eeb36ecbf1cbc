package ru.cynelin.agent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import ru.cynelin.agent.utils.thread.ExecutorUtils;

/**
 * The one scheduler shared by the agent's periodic jobs. Its jobs wait on the network and the
 * device, so it keeps several threads.
 */
public class AgentExecutor {

    private static final ScheduledExecutorService EXECUTOR =
            ExecutorUtils.namedExecutor(AgentExecutor.class, t -> new ScheduledThreadPoolExecutor(4, t));

    private AgentExecutor() {
    }

    public static ScheduledExecutorService getExecutor() {
        return EXECUTOR;
    }
}
