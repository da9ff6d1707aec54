/*
 * Wraps the project api: paged delivery and user project lists, a single delivery project lookup,
 * and creation of delivery projects and user deliveries. Every request builds a URI with the
 * RestTemplate's template handler and goes through the private exchange, which hands the body or
 * the error to BaseService. Only the paged delivery list is cached, keyed by query, page and page
 * size; clearCache drops every entry.
 */
package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.service.ProjectService;
import com.obdania.fontaine.service.entity.DeliveryRequest;
import com.obdania.fontaine.service.entity.DeliveryResponse;
import com.obdania.fontaine.service.entity.PageResult;
import com.obdania.fontaine.service.entity.ProjectItem;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class DefaultProjectService extends BaseService implements ProjectService {
    private final RestTemplate restTemplate;
    /**
     * Holds at most 256 entries, each expiring two minutes after it is written. A key is a
     * three-element list compared element by element, so the same query, page and size reach the
     * same entry.
     */
    private final Cache<List<Object>, RetResultEntity<PageResult<ProjectItem>>> deliveryProjectCache;

    public DefaultProjectService(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
        this.deliveryProjectCache = CacheBuilder.newBuilder().maximumSize(256)
                .expireAfterWrite(2, TimeUnit.MINUTES)
                .concurrencyLevel(10).build();
    }

    @Override
    public RetResultEntity<PageResult<ProjectItem>> queryDeliveryProjects(String query, int page, int pageSize) {
        // Arrays.asList accepts a null query as an element, so a null query still forms a usable
        // key.
        List<Object> key = Arrays.asList(query, page, pageSize);
        RetResultEntity<PageResult<ProjectItem>> cached = deliveryProjectCache.getIfPresent(key);
        if (cached != null) {
            return cached;
        }
        RetResultEntity<PageResult<ProjectItem>> result = queryProjects("/api/project/project/delivery/list", query, page, pageSize);
        // Failed answers are not cached, so the next identical call asks the server again.
        if (result != null && result.isSuccess()) {
            deliveryProjectCache.put(key, result);
        }
        return result;
    }

    @Override
    public RetResultEntity<ProjectItem> queryDeliveryProjectByProjectId(Integer projectId) {
        URI url = restTemplate.getUriTemplateHandler().expand("/api/project/project/delivery/{projectId}", projectId);
        return exchange(url, HttpMethod.GET, null, new ParameterizedTypeReference<RetResultEntity<ProjectItem>>() {
        });
    }

    @Override
    public RetResultEntity<PageResult<ProjectItem>> queryUserProjects(String query, int page, int pageSize, int... orderParam) {
        String api = "/api/project/project/list";
        // Each order value becomes a repeated parameter; for example, orders 2 and 1 give
        // list?order=2&order=1. queryProjects then appends its paging parameters with '&'. With no
        // orderParam the path stays bare.
        if (orderParam != null && orderParam.length > 0) {
            api += "?" + Arrays.stream(orderParam).mapToObj(o -> "order=" + o).collect(Collectors.joining("&"));
        }
        return queryProjects(api, query, page, pageSize);
    }

    @Override
    public RetResultEntity<ProjectItem> createDeliveryProject(String sourceProjectNo, Integer projectId, Integer projectType) {
        Map<String, Object> requestBody = new LinkedHashMap<>();
        requestBody.put("sourceProjectNo", sourceProjectNo);
        requestBody.put("projectId", projectId);
        requestBody.put("projectType", projectType);
        URI url = restTemplate.getUriTemplateHandler().expand("/api/project/project/delivery/create");
        return exchange(url, HttpMethod.POST, new HttpEntity<>(requestBody),
                new ParameterizedTypeReference<RetResultEntity<ProjectItem>>() {
                });
    }

    @Override
    public RetResultEntity<DeliveryResponse> createUserDelivery(DeliveryRequest deliveryRequest) {
        URI url = restTemplate.getUriTemplateHandler().expand("/api/project/project/delivery/user");
        return exchange(url, HttpMethod.POST, new HttpEntity<>(deliveryRequest),
                new ParameterizedTypeReference<RetResultEntity<DeliveryResponse>>() {
                });
    }

    @Override
    public void clearCache() {
        deliveryProjectCache.invalidateAll();
    }

    private RetResultEntity<PageResult<ProjectItem>> queryProjects(String api, String query, int page, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("query", query);
        params.put("page", page);
        params.put("pageSize", pageSize);
        // The query parameter is added only when it has text; for a blank query the template has
        // no {query}, so the map's query entry goes unused. For example, page 0, size 20 and query
        // abc on the delivery list give delivery/list?page=0&pageSize=20&query=abc.
        String template = api + (api.contains("?") ? "&" : "?") + "page={page}&pageSize={pageSize}"
                + (StringUtils.hasText(query) ? "&query={query}" : "");
        URI url = restTemplate.getUriTemplateHandler().expand(template, params);
        return exchange(url, HttpMethod.GET, null, new ParameterizedTypeReference<RetResultEntity<PageResult<ProjectItem>>>() {
        });
    }

    /**
     * Events are keyed by the url path. An exception is rethrown after its event is published, so
     * the caller sees both the event and the exception.
     */
    private <T> RetResultEntity<T> exchange(URI url, HttpMethod method, HttpEntity<?> entity,
                                            ParameterizedTypeReference<RetResultEntity<T>> type) {
        try {
            RetResultEntity<T> value = restTemplate.exchange(url, method, entity, type).getBody();
            defaultHandleApiSuccess(url.getPath(), value, null);
            return value;
        } catch (Exception e) {
            defaultHandleApiError(url.getPath(), e);
            throw e;
        }
    }
}
