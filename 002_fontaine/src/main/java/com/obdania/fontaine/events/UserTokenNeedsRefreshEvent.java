/*
 * Spring ApplicationEvent with no data beyond its source; its type is the whole signal to
 * listeners.
 */
package com.obdania.fontaine.events;

import org.springframework.context.ApplicationEvent;

public class UserTokenNeedsRefreshEvent extends ApplicationEvent {

    public UserTokenNeedsRefreshEvent(Object source) {
        super(source);
    }
}
