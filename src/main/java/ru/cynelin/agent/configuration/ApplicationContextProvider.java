/*
 * Gives code outside Spring injection static access to the context and lets it register callbacks
 * for beans that may not exist yet. If the bean is available, addListener runs the callback at
 * once. Otherwise the callback is queued by class and fired from postProcessAfterInitialization
 * when a matching bean finishes initializing.
 */
package ru.cynelin.agent.configuration;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware, BeanPostProcessor {

    /**
     * Static so that getBean and addListener need no instance. It stays null until
     * setApplicationContext runs, so getBean called before then throws NullPointerException.
     */
    private static ApplicationContext context;
    /**
     * Holds queued callbacks keyed by the exact class or interface they were registered with. The
     * concurrent map and copy-on-write lists let registration and post-processing run on different
     * threads.
     */
    private static final Map<Class, Collection<Consumer>> listeners = new ConcurrentHashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Fires queued callbacks after the bean's init methods, then returns the same instance
     * unchanged.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        sendEvents(bean);
        return bean;
    }

    private static void sendEvents(Object bean) {
        // Matches the concrete class and every interface it or its superclasses implement;
        // superclasses themselves are not checked. Callbacks stay in the map, so they run again
        // for each further matching bean.
        Stream.concat(Stream.of(bean.getClass()), ClassUtils.getAllInterfaces(bean.getClass()).stream())
                .forEach(
                        cls -> Optional.ofNullable(listeners.get(cls))
                                .ifPresent(
                                        listeners -> listeners.forEach(c -> c.accept(bean))
                                )
                );
    }

    /**
     * Resolves by type only, so it throws if no bean or several beans match.
     */
    public static <T> T getBean(Class<T> requiredType) throws BeansException {
        return context.getBean(requiredType);
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        context = ctx;
    }

    @SuppressWarnings("unchecked")
    public static <T> void addListener(Class<T> cls, Consumer<T> consumer) {
        // Before the context is set, or while no such bean is available, the consumer is queued.
        T bean = context != null ? context.getBeanProvider(cls).getIfAvailable() : null;
        if (bean != null) {
            consumer.accept(bean);
        } else {
            // computeIfAbsent creates the list atomically, so two first registrations for the same
            // class do not lose one.
            listeners.computeIfAbsent(cls, k -> new CopyOnWriteArrayList<>()).add(consumer);
        }
    }
}
