/*
 * Declares project queries and creation calls, each returning its payload inside RetResultEntity,
 * which must pass isSuccess before the ProjectItem or PageResult is read.
 */
package com.obdania.fontaine.service;

import com.obdania.fontaine.service.entity.DeliveryRequest;
import com.obdania.fontaine.service.entity.DeliveryResponse;
import com.obdania.fontaine.service.entity.PageResult;
import com.obdania.fontaine.service.entity.ProjectItem;
import com.obdania.fontaine.service.entity.RetResultEntity;

public interface ProjectService {

    RetResultEntity<PageResult<ProjectItem>> queryDeliveryProjects(String query, int page, int pageSize);

    RetResultEntity<ProjectItem> queryDeliveryProjectByProjectId(Integer projectId);

    /**
     * orderParam is varargs, so a caller may pass no ordering values at all.
     */
    RetResultEntity<PageResult<ProjectItem>> queryUserProjects(String query, int page, int pageSize, int... orderParam);

    RetResultEntity<ProjectItem> createDeliveryProject(String sourceProjectNo, Integer projectId, Integer projectType);

    /**
     * Sends a DeliveryRequest and gets a DeliveryResponse back, which repeats the request fields
     * and adds authExpireTime and errorMsg.
     */
    RetResultEntity<DeliveryResponse> createUserDelivery(DeliveryRequest deliveryRequest);

    void clearCache();
}
