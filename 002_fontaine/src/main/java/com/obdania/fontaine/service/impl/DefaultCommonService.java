/*
 * Calls the common api for server time and for client version through a RestTemplate, and passes
 * failures to BaseService so they become events. Fetching server time also records the
 * server-minus-local clock offset in CurrentSession. Server time failures are thrown, while the
 * version check returns null when there is nothing to report.
 */
package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.service.CommonService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.VersionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class DefaultCommonService extends BaseService implements CommonService {
    private static final Logger log = LoggerFactory.getLogger(DefaultCommonService.class);
    private final RestTemplate restTemplate;
    private final String clientType;

    public DefaultCommonService(RestTemplate restTemplate, String clientType) {
        this.restTemplate = restTemplate;
        this.clientType = clientType;
    }

    /**
     * Any request exception is rethrown after event handling. A body that is missing, unsuccessful
     * or has no result falls through to throw BGIRuntimeException with the server's ret info and
     * code, or -1 when the body or code is missing.
     */
    @Override
    public ServerTime serverTime() {
        String api = "/api/common/common/time";
        RetResultEntity<ServerTime> result;
        try {
            long start = System.currentTimeMillis();
            result = restTemplate.exchange(api, HttpMethod.GET, null,
                    new ParameterizedTypeReference<RetResultEntity<ServerTime>>() {
                    }).getBody();
            if (result != null && result.isSuccess() && result.getResult() != null) {
                // the server answered at about the middle of the request
                long local = (start + System.currentTimeMillis()) / 2;
                // The offset is server time minus the local midpoint. For example, a start of 1000
                // and an end of 1200 give a local time of 1100, and a server time of 1500 stores
                // an offset of 400 ms.
                CurrentSession.setTimeOffset(result.getResult().getTime() - local);
                log.debug("Server time offset: {} ms", CurrentSession.getTimeOffset());
                return result.getResult();
            }
        } catch (Exception e) {
            defaultHandleApiError(api, e);
            throw e;
        }
        defaultHandleApiSuccess(api, result, null);
        throw new BGIRuntimeException(result == null ? "No server time" : result.getRetInfo(),
                result == null || result.getRetCode() == null ? -1 : result.getRetCode());
    }

    /**
     * Fills the clientType template variable from the constructor value. Request exceptions are
     * rethrown after event handling, but an answer that is missing, unsuccessful or has no result
     * only logs and yields null.
     */
    @Override
    public VersionInfo checkVersion() {
        String api = "/api/common/common/version?clientType={clientType}";
        RetResultEntity<VersionInfo> result;
        try {
            result = restTemplate.exchange(api, HttpMethod.GET, null,
                    new ParameterizedTypeReference<RetResultEntity<VersionInfo>>() {
                    }, clientType).getBody();
        } catch (Exception e) {
            defaultHandleApiError(api, e);
            throw e;
        }
        defaultHandleApiSuccess(api, result, null);
        if (result == null || !result.isSuccess() || result.getResult() == null) {
            log.info("No update for client {} ({}): {}", CurrentSession.getVersionTag(), CurrentSession.getClientVersion(), result);
            return null;
        }
        return result.getResult();
    }
}
