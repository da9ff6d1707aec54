package com.obdania.fontaine.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

/**
 * Hands each application event to the one listener set for the event's class.
 * Services without Spring wiring publish through {@link #publish(ApplicationEvent)}.
 */
public class ApplicationEventService implements ApplicationListener<ApplicationEvent>, ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(ApplicationEventService.class);
    private static volatile ApplicationEventService current;

    private final Map<Class<?>, Consumer<? super ApplicationEvent>> listeners = new ConcurrentHashMap<>();
    private volatile ApplicationEventPublisher publisher;

    public ApplicationEventService() {
        current = this;
    }

    /**
     * Publish an event through the last created event service.
     */
    public static void publish(ApplicationEvent event) {
        ApplicationEventService service = current;
        if (service == null) {
            log.warn("No event service, event dropped: {}", event);
        } else {
            service.publishEvent(event);
        }
    }

    /**
     * Publish an event to the application context, or straight to the listeners when there is no context.
     */
    public void publishEvent(ApplicationEvent event) {
        ApplicationEventPublisher p = this.publisher;
        if (p != null) {
            p.publishEvent(event);
        } else {
            onApplicationEvent(event);
        }
    }

    /**
     * Set the listener of an event class, replacing the former one.
     */
    @SuppressWarnings("unchecked")
    public <E extends ApplicationEvent> void setListener(Class<E> type, Consumer<? super E> listener) {
        listeners.put(type, (Consumer<? super ApplicationEvent>) listener);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        Consumer<? super ApplicationEvent> listener = listeners.get(event.getClass());
        if (listener != null) {
            log.debug("Event {} from {}", event.getClass().getSimpleName(), event.getSource());
            listener.accept(event);
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }
}
