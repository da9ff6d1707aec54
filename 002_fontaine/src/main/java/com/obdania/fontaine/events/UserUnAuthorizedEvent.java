/*
 * Plain Spring ApplicationEvent subclass carrying just a source, told apart from other events by
 * type.
 */
package com.obdania.fontaine.events;

import org.springframework.context.ApplicationEvent;

public class UserUnAuthorizedEvent extends ApplicationEvent {

    public UserUnAuthorizedEvent(Object source) {
        super(source);
    }
}
