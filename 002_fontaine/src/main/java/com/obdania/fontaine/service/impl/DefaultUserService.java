/*
 * Runs the user session against the user api: mail code, login, logout, password reset, profile
 * fetch and periodic token validation. Login stores the token and email in the static
 * CurrentSession and starts one process-wide check, which runs checkRefresh one minute after each
 * previous run ends. Logout stops that check and clears the token. The profile is fetched lazily
 * and cached per instance until login or logout resets it, and the role and delivery checks read
 * that cache. Events from failed answers go to the injected ApplicationEventService instead of the
 * static one.
 */
package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.service.ApplicationEventService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.UserService;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.UserInfo;
import com.obdania.fontaine.service.entity.UserToken;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class DefaultUserService extends BaseService implements UserService {
    private static final Logger log = LoggerFactory.getLogger(DefaultUserService.class);
    /**
     * 60000 ms, used both as the first delay and as the gap between checks.
     */
    private static final long CHECK_INTERVAL = Duration.ofMinutes(1).toMillis();
    /**
     * One daemon thread runs every check, so checks never overlap and the thread does not keep the
     * JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "token-check");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The periodic token check of the session, one per process.
     */
    private static volatile ScheduledFuture<?> refreshCheck;

    private final ApplicationEventService eventService;
    private final ApplicationContext context;
    private volatile Action onRefreshCheck;
    /**
     * The cached profile. Null means not fetched yet, and it is reset at login and at logout.
     */
    private volatile UserInfo userInfo;

    /**
     * The check is restarted here only when one is already running; otherwise login starts it.
     */
    public DefaultUserService(ApplicationEventService eventService, ApplicationContext context) {
        this.eventService = eventService;
        this.context = context;
        if (refreshCheck != null) {
            // a new instance (after a scope refresh) takes over the running check
            startRefreshCheck();
        }
    }

    @Override
    public RetResultEntity<?> sendMailCode(String email, String password) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        return call("/api/user/user/mail/code", HttpMethod.POST, body, new ParameterizedTypeReference<RetResultEntity<Object>>() {
        });
    }

    @Override
    public RetResultEntity<UserToken> login(String email, String password, String mailCode) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("mailCode", mailCode);
        RetResultEntity<UserToken> result = call("/api/user/user/login", HttpMethod.POST, body,
                new ParameterizedTypeReference<RetResultEntity<UserToken>>() {
                });
        // Only a successful answer carrying a token changes the session. Clearing the profile
        // makes the next role or delivery check fetch it for the new user.
        if (result != null && result.isSuccess() && result.getResult() != null) {
            CurrentSession.setToken(result.getResult());
            CurrentSession.setEmail(email);
            this.userInfo = null;
            startRefreshCheck();
            log.info("User {} logged in.", email);
        }
        return result;
    }

    @Override
    public void logout() {
        // The check is stopped first so that a scheduled run does not fire during logout. The
        // token and profile are cleared even when the server call fails or the session was not
        // logged in.
        stopRefreshCheck();
        if (CurrentSession.isLogin()) {
            try {
                restTemplate().exchange("/api/user/user/logout", HttpMethod.POST, null, RetResultEntity.class);
            } catch (Exception e) {
                log.warn("Logout request failed: {}", e.getMessage());
            }
        }
        CurrentSession.setToken(null);
        this.userInfo = null;
    }

    @Override
    public RetResultEntity<?> forgotPassword(String email) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        return call("/api/user/user/password/forgot", HttpMethod.POST, body, new ParameterizedTypeReference<RetResultEntity<Object>>() {
        });
    }

    @Override
    public RetResultEntity<UserInfo> userInfo() {
        String api = "/api/user/user/info";
        RetResultEntity<UserInfo> result = call(api, HttpMethod.GET, null, new ParameterizedTypeReference<RetResultEntity<UserInfo>>() {
        });
        // call() does no success handling, so it is done here with the email added to the log. A
        // successful answer replaces the cache even when its result is null.
        defaultHandleApiSuccess(api, result, CurrentSession.getEmail());
        if (result != null && result.isSuccess()) {
            this.userInfo = result.getResult();
        }
        return result;
    }

    /**
     * Runs the refresh-check action, then asks the server whether the session token is still valid;
     * an un-login or expired answer publishes a UserUnAuthorizedEvent.
     */
    @Override
    public void checkRefresh() {
        // Read once from the volatile field, so a concurrent setOnRefreshCheck cannot change it
        // between the null check and the call.
        Action action = this.onRefreshCheck;
        if (action != null) {
            try {
                action.act();
            } catch (Exception e) {
                log.warn("Refresh check action error.", e);
            }
        }
        if (!CurrentSession.isLogin()) {
            return;
        }
        String api = "/api/user/user/token/check";
        try {
            RetResultEntity<UserToken> result = restTemplate().exchange(api, HttpMethod.GET, null,
                    new ParameterizedTypeReference<RetResultEntity<UserToken>>() {
                    }).getBody();
            defaultHandleApiSuccess(api, result, CurrentSession.getEmail());
        } catch (Exception e) {
            // Exceptions are handled but not rethrown, because a fixed-delay scheduled task stops
            // for good once a run throws.
            defaultHandleApiError(api, e);
        }
    }

    @Override
    public void setOnRefreshCheck(Action onRefreshCheck) {
        this.onRefreshCheck = onRefreshCheck;
    }

    @Override
    public boolean notDeliveryUser() {
        return !isDeliveryUser();
    }

    @Override
    public boolean isDeliveryUser() {
        UserInfo info = currentUserInfo();
        return info != null && info.isDeliveryUser();
    }

    @Override
    public boolean hasUserRoleAuth(int... roleIds) {
        UserInfo info = currentUserInfo();
        List<Integer> roles = info == null ? null : info.getRoles();
        if (roles == null) {
            return false;
        }
        // Returns true if the user holds any of the given roles; for example, roles [1, 3] and ids
        // (2, 3) give true. No ids, no profile or no role list give false.
        for (int roleId : roleIds) {
            if (roles.contains(roleId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void publishEvent(ApplicationEvent event) {
        eventService.publishEvent(event);
    }

    /**
     * Fetches once when logged in and nothing is cached. If the fetch is unsuccessful the result
     * stays null; a request exception reaches the caller.
     */
    private UserInfo currentUserInfo() {
        if (this.userInfo == null && CurrentSession.isLogin()) {
            userInfo();
        }
        return this.userInfo;
    }

    private <T> RetResultEntity<T> call(String api, HttpMethod method, Object body,
                                        ParameterizedTypeReference<RetResultEntity<T>> type) {
        try {
            return restTemplate().exchange(api, method, body == null ? null : new HttpEntity<>(body), type).getBody();
        } catch (Exception e) {
            defaultHandleApiError(api, e);
            throw e;
        }
    }

    /**
     * Looked up from the context on every call rather than kept, so each request uses the bean the
     * context returns at that moment.
     */
    private RestTemplate restTemplate() {
        return context.getBean(RestTemplate.class);
    }

    private void startRefreshCheck() {
        // Locks on the class because the future is static and shared by all instances; cancelling
        // before scheduling keeps at most one check.
        synchronized (DefaultUserService.class) {
            stopRefreshCheck();
            refreshCheck = SCHEDULER.scheduleWithFixedDelay(this::checkRefresh, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private static void stopRefreshCheck() {
        synchronized (DefaultUserService.class) {
            if (refreshCheck != null) {
                // Passing false lets a check that is already running finish.
                refreshCheck.cancel(false);
                refreshCheck = null;
            }
        }
    }
}
