package com.obdania.fontaine.configuration;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.sign.UserTokenHeaderHelper;

import java.io.IOException;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfiguration {

    /**
     * The template of the services. Its root URI is the visit node, in a RootUriTemplateHandler that
     * GUIControl.refreshSettingsNodeAction swaps when the node changes.
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder, CurrentSettings settings) {
        if (settings.isUseSystemProxy()) {
            // read once, when the JVM's default ProxySelector is made: that is first done by this template's route planner
            System.setProperty("java.net.useSystemProxies", "true");
        }
        return builder.rootUri(settings.getVisitNode())
                .setConnectTimeout(settings.getConnectionTimeout())
                .setReadTimeout(settings.getReadTimeout())
                .additionalInterceptors(RestTemplateConfiguration::clientHeaders)
                .build();
    }

    /**
     * Sends the client version headers, and the Auth header while a user is logged in.
     */
    private static ClientHttpResponse clientHeaders(HttpRequest request, byte[] body,
                                                    ClientHttpRequestExecution execution) throws IOException {
        HttpHeaders headers = request.getHeaders();
        headers.set(SystemConstant.HEADER_GUI_VERSION_TAG, CurrentSession.getVersionTag());
        headers.set(SystemConstant.HEADER_GUI_VERSION_BUILD, String.valueOf(CurrentSession.getClientVersion()));
        headers.set(SystemConstant.HEADER_GUI_VERSION, CurrentSession.getVersionMc());
        UserToken token = CurrentSession.getToken();
        if (token != null) {
            headers.set(UserTokenHeaderHelper.HEADER_NAME_AUTH, UserTokenHeaderHelper.encode(token.getUserId(), token.getToken()));
        }
        return execution.execute(request, body);
    }
}
