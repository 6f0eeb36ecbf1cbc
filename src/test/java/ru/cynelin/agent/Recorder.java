package ru.cynelin.agent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An AgentListener that writes down every call as "method: arguments".
 */
public final class Recorder {

    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final AgentListener listener = (AgentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AgentListener.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                calls.add(method.getName() + ": " + (args == null ? "" : Arrays.toString(args)));
                return null;
            });

    public AgentNotifierService notifier() {
        return new AgentNotifierService(List.of(listener));
    }

    public boolean has(String text) {
        return calls.stream().anyMatch(c -> c.contains(text));
    }
}
