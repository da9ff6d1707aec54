/*
 * A Spring Scope backed by a concurrent map from bean name to a wrapper that creates its bean
 * lazily. get inserts a wrapper only if the name is absent, then asks whichever wrapper is stored
 * for the bean. Because getBean is synchronized, concurrent first lookups of a name get a single
 * object. As a BeanFactoryPostProcessor the scope registers itself under its name, so setName must
 * be called before the factory is post-processed. destroy empties the map and runs each recorded
 * destruction callback.
 */
package com.obdania.fontaine.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * A scope whose beans live until {@link #destroy()}; the next lookup then creates new ones.
 * Registers itself in the bean factory under its name (a local port of Spring Cloud's GenericScope).
 */
public class GenericScope implements Scope, BeanFactoryPostProcessor, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(GenericScope.class);

    private final ScopeCache cache = new StandardScopeCache();
    /**
     * The default scope name. It is also what getConversationId returns.
     */
    private String name = "generic";

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object get(String name, ObjectFactory<?> objectFactory) {
        // A new wrapper is built on every call but stored only when the name is new. put returns
        // whichever wrapper ends up in the map.
        BeanLifecycleWrapper wrapper = (BeanLifecycleWrapper) cache.put(name, new BeanLifecycleWrapper(name, objectFactory));
        return wrapper.getBean();
    }

    @Override
    public Object remove(String name) {
        BeanLifecycleWrapper wrapper = (BeanLifecycleWrapper) cache.remove(name);
        // Returns the removed bean, and creates it now if it had never been looked up. Its
        // destruction callback is not run.
        return wrapper == null ? null : wrapper.getBean();
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback) {
        // Only a name already in the cache gets the callback; for an unknown name the callback is
        // dropped. A second call replaces the first callback.
        BeanLifecycleWrapper wrapper = (BeanLifecycleWrapper) cache.get(name);
        if (wrapper != null) {
            wrapper.setDestroyCallback(callback);
        }
    }

    @Override
    public Object resolveContextualObject(String key) {
        // The scope offers no contextual objects, so any key resolves to null.
        return null;
    }

    @Override
    public String getConversationId() {
        return this.name;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Registers under whatever name is set at this moment; changing the name later does not
        // re-register the scope.
        beanFactory.registerScope(this.name, this);
    }

    /**
     * Drop all cached beans of the scope, running their destruction callbacks.
     */
    @Override
    public void destroy() {
        // A failing bean does not stop the loop, so every wrapper gets destroy. The last error is
        // rethrown once all have run.
        RuntimeException error = null;
        for (Object value : cache.clear()) {
            try {
                ((BeanLifecycleWrapper) value).destroy();
            } catch (RuntimeException e) {
                log.error("Failed to destroy bean {} of scope {}", ((BeanLifecycleWrapper) value).name, this.name, e);
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
    }

    private static class BeanLifecycleWrapper {
        private final String name;
        private final ObjectFactory<?> objectFactory;
        private volatile Object bean;
        private volatile Runnable callback;

        BeanLifecycleWrapper(String name, ObjectFactory<?> objectFactory) {
            this.name = name;
            this.objectFactory = objectFactory;
        }

        synchronized Object getBean() {
            if (this.bean == null) {
                // The factory is called only when no bean is held: once after creation, and again
                // only after destroy has cleared it.
                this.bean = this.objectFactory.getObject();
            }
            return this.bean;
        }

        void setDestroyCallback(Runnable callback) {
            this.callback = callback;
        }

        synchronized void destroy() {
            // The callback is cleared before it runs, so a second destroy does not run it again.
            Runnable destroyCallback = this.callback;
            this.callback = null;
            this.bean = null;
            if (destroyCallback != null) {
                destroyCallback.run();
            }
        }
    }

    private static class StandardScopeCache implements ScopeCache {
        private final ConcurrentMap<String, Object> cache = new ConcurrentHashMap<>();

        @Override
        public Object remove(String name) {
            return cache.remove(name);
        }

        @Override
        public Collection<Object> clear() {
            // The values are copied before clearing, so the caller receives the wrappers that were
            // removed.
            Collection<Object> values = new ArrayList<>(cache.values());
            cache.clear();
            return values;
        }

        @Override
        public Object get(String key) {
            return cache.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            // putIfAbsent returns null when the key was new, and in that case the value just
            // inserted is returned.
            Object result = cache.putIfAbsent(key, value);
            return result == null ? value : result;
        }
    }
}
