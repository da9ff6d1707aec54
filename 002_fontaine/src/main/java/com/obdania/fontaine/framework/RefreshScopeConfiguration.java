/*
 * Registers a scope named "refresh" whose listener ignores the first context refresh, the startup
 * one, and calls refreshAll on every later ContextRefreshedEvent. The whole configuration is
 * skipped when a RefreshScope bean already exists.
 */
package com.obdania.fontaine.framework;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;

@Configuration
@ConditionalOnMissingBean(RefreshScopeConfiguration.RefreshScope.class)
public class RefreshScopeConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RefreshScopeConfiguration.class);

    /**
     * Static, so Spring can create this bean without first instantiating the configuration class.
     */
    @Bean
    public static RefreshScope refreshScope() {
        return new RefreshScope();
    }

    static class RefreshScope extends GenericScope implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware, Ordered {

        /**
         * Volatile so a refresh event handled on another thread sees that startup has already
         * passed.
         */
        private volatile boolean firstInit = false;
        private ApplicationContext applicationContext;

        public RefreshScope() {
            // Same name the @RefreshScope annotation gives to @Scope, linking annotated beans to
            // this scope instance.
            super.setName("refresh");
        }

        @Override
        public int getOrder() {
            return 0;
        }

        /**
         * Delegates to GenericScope.destroy; onApplicationEvent calls it for every refresh after
         * the first.
         */
        public void refreshAll() {
            super.destroy();
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            // The first refresh is the initial startup; only later refreshes reload scoped beans
            if (!firstInit) {
                firstInit = true;
            } else {
                log.info("Start reload all system things.");
                refreshAll();
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            this.applicationContext = applicationContext;
        }

    }
}
