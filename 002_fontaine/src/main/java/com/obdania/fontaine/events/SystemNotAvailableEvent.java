/*
 * Marker Spring ApplicationEvent holding only its source object, so listeners react to the event
 * type alone.
 */
package com.obdania.fontaine.events;

import org.springframework.context.ApplicationEvent;

public class SystemNotAvailableEvent extends ApplicationEvent {

    public SystemNotAvailableEvent(Object source) {
        super(source);
    }
}
