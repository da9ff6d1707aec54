/*
 * Gives the api services shared result handling that turns failed calls into application events.
 * Subclasses call defaultHandleApiError from their catch blocks before rethrowing, and
 * defaultHandleApiSuccess on each parsed body. Both end in publishEvent, which a subclass may
 * override to send events elsewhere.
 */
package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.constant.RetCodes;
import com.obdania.fontaine.events.SystemNotAvailableEvent;
import com.obdania.fontaine.events.UserUnAuthorizedEvent;
import com.obdania.fontaine.service.ApplicationEventService;
import com.obdania.fontaine.service.entity.RetResultEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Common handling of api results: an un-login answer becomes a {@link UserUnAuthorizedEvent} (source: the ret code
 * or the http status), an unreachable or failing server a {@link SystemNotAvailableEvent}.
 */
public abstract class BaseService {
    private static final Logger log = LoggerFactory.getLogger(BaseService.class);

    /**
     * A 401 from any status exception publishes an unauthorized event carrying 401. A
     * connection-level ResourceAccessException publishes unavailable with 0, and a 5xx publishes
     * it with its own status. Anything else, such as a 404, is only logged. The exception is not
     * swallowed here; callers rethrow it.
     */
    protected void defaultHandleApiError(String api, Exception e) {
        log.error("Request api {} error: {}", api, e.getMessage(), e);
        if (e instanceof HttpStatusCodeException
                && ((HttpStatusCodeException) e).getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
            publishEvent(new UserUnAuthorizedEvent(HttpStatus.UNAUTHORIZED.value()));
        } else if (e instanceof ResourceAccessException) {
            publishEvent(new SystemNotAvailableEvent(0));
        } else if (e instanceof HttpServerErrorException) {
            publishEvent(new SystemNotAvailableEvent(((HttpServerErrorException) e).getRawStatusCode()));
        }
    }

    /**
     * A null body or a success result is ignored. Otherwise the failure is logged with the
     * optional extra appended. Only the un-login and token-expired codes publish an event, and a
     * missing ret code becomes -1 for the comparison.
     */
    protected void defaultHandleApiSuccess(String api, RetResultEntity<?> result, Object extra) {
        if (result == null || result.isSuccess()) {
            return;
        }
        log.warn("Request api {} failed: {}{}", api, result, extra == null ? "" : ", " + extra);
        int retCode = result.getRetCode() == null ? -1 : result.getRetCode();
        if (retCode == RetCodes.RET_USER_UNLOGIN || retCode == RetCodes.RET_REQ_TOKEN_EXPIRED) {
            publishEvent(new UserUnAuthorizedEvent(retCode));
        }
    }

    /**
     * By default this goes through the static ApplicationEventService.publish; DefaultUserService
     * overrides it to use its injected instance.
     */
    protected void publishEvent(ApplicationEvent event) {
        ApplicationEventService.publish(event);
    }
}
