package com.obdania.fontaine.framework;

import com.obdania.fontaine.framework.annotation.RefreshScope;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenericScopeTest {

    @RefreshScope
    static class Scoped implements DisposableBean {
        boolean destroyed;

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    @Test
    void refreshDestroysCachedBeans() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                RefreshScopeConfiguration.class, Scoped.class)) {
            Scoped first = context.getBean(Scoped.class);
            assertSame(first, context.getBean(Scoped.class));
            // as GUIUtils.changeLocale does
            context.publishEvent(new ContextRefreshedEvent(context));
            assertTrue(first.destroyed);
            assertNotSame(first, context.getBean(Scoped.class));
        }
    }
}
