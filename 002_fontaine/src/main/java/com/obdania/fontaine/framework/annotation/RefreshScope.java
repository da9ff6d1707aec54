/*
 * Marks a type or bean method with the Spring scope "refresh", the name
 * RefreshScopeConfiguration's scope sets; retained at runtime so Spring can read it.
 */
package com.obdania.fontaine.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Scope("refresh")
public @interface RefreshScope {
}
