package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.constant.RetCodes;
import com.obdania.fontaine.events.SystemNotAvailableEvent;
import com.obdania.fontaine.events.UserUnAuthorizedEvent;
import com.obdania.fontaine.service.ApplicationEventService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withUnauthorizedRequest;

class BaseServiceTest {
    private static final String PROJECTS = "http://stub/api/project/project/delivery/list?page=1&pageSize=30";
    private final RestTemplate restTemplate = new RestTemplate();
    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
    private final List<ApplicationEvent> events = new ArrayList<>();
    private DefaultProjectService service;

    @BeforeEach
    void setUp() {
        restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory("http://stub"));
        ApplicationEventService eventService = new ApplicationEventService();
        eventService.setListener(UserUnAuthorizedEvent.class, events::add);
        eventService.setListener(SystemNotAvailableEvent.class, events::add);
        service = new DefaultProjectService(restTemplate);
    }

    @Test
    void unLoginRetCodePublishesUnAuthorized() {
        server.expect(requestTo(PROJECTS)).andRespond(withSuccess("{\"retCode\":" + RetCodes.RET_USER_UNLOGIN + "}", APPLICATION_JSON));
        assertFalse(service.queryDeliveryProjects(null, 1, 30).isSuccess());
        assertEquals(1, events.size());
        assertInstanceOf(UserUnAuthorizedEvent.class, events.get(0));
        assertEquals(RetCodes.RET_USER_UNLOGIN, events.get(0).getSource());
    }

    @Test
    void httpErrorsPublishEvents() {
        server.expect(requestTo(PROJECTS)).andRespond(withUnauthorizedRequest());
        server.expect(requestTo(PROJECTS)).andRespond(withServerError());
        assertThrows(HttpClientErrorException.class, () -> service.queryDeliveryProjects(null, 1, 30));
        assertThrows(HttpServerErrorException.class, () -> service.queryDeliveryProjects(null, 1, 30));
        assertInstanceOf(UserUnAuthorizedEvent.class, events.get(0));
        assertEquals(401, events.get(0).getSource());
        assertInstanceOf(SystemNotAvailableEvent.class, events.get(1));
    }

    @Test
    void deliveryProjectsCachedUntilCleared() {
        server.expect(ExpectedCount.twice(), requestTo(PROJECTS + "&query=gene%20x"))
                .andRespond(withSuccess("{\"retCode\":0,\"result\":{\"list\":[{\"projectId\":7}],\"total\":1,\"page\":1,\"pageSize\":30}}", APPLICATION_JSON));
        service.queryDeliveryProjects("gene x", 1, 30);
        assertEquals(7, service.queryDeliveryProjects("gene x", 1, 30).getResult().getList().get(0).getProjectId());
        service.clearCache();
        service.queryDeliveryProjects("gene x", 1, 30);
        server.verify();
        assertEquals(0, events.size());
    }

    @Test
    void deliveryFilesRequestThatFailsIsNoEmptyList() {
        server.expect(requestTo("http://stub/api/file/file/7/delivery/list")).andRespond(withServerError());
        assertThrows(RuntimeException.class, () -> new DefaultFileService(restTemplate).deliveryFileList(7, null, 0L, 1, 30));
        assertInstanceOf(SystemNotAvailableEvent.class, events.get(0));
    }
}
