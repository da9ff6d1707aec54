/*
 * Caches storage credentials per task, keyed by record id and project id. It asks the subclass's
 * fetchToken for a new token only when the cached one is missing, expired or empty.
 * resolveCredentials turns the server reply into StorageServeCredentials, lets subclasses adjust
 * them through customServeCredential, and stores them; failing replies become exceptions. close
 * clears the whole cache.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.constant.RequestRetCodes;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.exceptions.PermissionDeniedException;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.StsToken;
import com.obdania.fontaine.transfer.StorageServeCredentials;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCacheableCredentialProvider implements CredentialProvider {
    private final Map<String, StorageServeCredentials> cache = new ConcurrentHashMap<>();

    protected AbstractCacheableCredentialProvider() {
    }

    @Override
    public synchronized StorageServeCredentials credential(FileTaskInfo info) {
        final String key = cacheKey(info);
        final StorageServeCredentials credentials = cache.get(key);

        if (Objects.nonNull(credentials) && !credentials.isExpired() && !credentials.isEmpty()) {
            return credentials;
        }
        RetResultEntity<?> ret = fetchToken(info);

        return resolveCredentials(info, ret);
    }

    @Override
    public void removeCredential(FileTaskInfo info) {
        // Uses the default key format directly rather than cacheKey; for example, record "r1" and
        // project 7 give "r1-7".
        final String key = String.format("%s-%d", info.getRecordId(), info.getProjectId());
        this.cache.remove(key);
    }

    protected abstract RetResultEntity<?> fetchToken(FileTaskInfo info);

    protected void customServeCredential(StorageServeCredentials credentials) {
    /* do nothing */
    }

    protected StorageServeCredentials resolveCredentials(FileTaskInfo info, RetResultEntity<?> ret) {
        final StsToken token;
        if (ret != null && ret.isSuccess() && ret.getResult() != null) {
            final Object res = ret.getResult();
            // A list result uses only its first token, so an empty list throws
            // IndexOutOfBoundsException here.
            if (res instanceof List) {
                token = ((List<StsToken>) res).get(0);
            } else {
                token = (StsToken) res;
            }
            StorageServeCredentials credentials = new StorageServeCredentials(token);

            customServeCredential(credentials);

            // Only successful resolutions are cached; every failure path below throws and leaves
            // the cache unchanged.
            final String key = cacheKey(info);
            cache.put(key, credentials);

            return credentials;
        } else if (ret != null && Objects.equals(ret.getRetCode(), RequestRetCodes.NO_PERMISSION)) {
            throw new PermissionDeniedException();
        } else if (ret != null && ret.getRetCode() == 0) {
            throw new BGIRuntimeException("server file not exist, may have been removed", 0);
        }
        // Any other failure, including a null reply, throws with the reply's info and code, or
        // with null and 0.
        throw new BGIRuntimeException(ret != null ? ret.getRetInfo() : null,
                ret != null ? ret.getRetCode() : 0);
    }

    protected String cacheKey(FileTaskInfo info) {
        // The key is the record id and the project id joined by a dash, so record "r1" and project
        // 7 give "r1-7".
        return String.format("%s-%d", info.getRecordId(), info.getProjectId());
    }

    @Override
    public void close() {
        this.cache.clear();
    }
}
