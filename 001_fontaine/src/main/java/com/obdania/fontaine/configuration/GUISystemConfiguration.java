/*
 * Spring configuration that builds the client's service beans. The file, project and common
 * services are built on the RestTemplate bean, and the data service is built on the file service.
 * The user, file and project beans are marked @RefreshScope. The nested settings class binds
 * "settings."-prefixed properties from a settings file under APPDATA.
 */
package com.obdania.fontaine.configuration;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.ApplicationEventService;
import com.obdania.fontaine.service.CommonService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.DataService;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.ProjectService;
import com.obdania.fontaine.service.UserService;
import com.obdania.fontaine.service.impl.DefaultCommonService;
import com.obdania.fontaine.service.impl.DefaultFileService;
import com.obdania.fontaine.service.impl.DefaultProjectService;
import com.obdania.fontaine.service.impl.DefaultSqliteDataService;
import com.obdania.fontaine.service.impl.DefaultUserService;

import java.io.File;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Configuration
public class GUISystemConfiguration {
    private final ApplicationContext context;

    public GUISystemConfiguration(ApplicationContext context) {
        this.context = context;
    }

    @Bean
    public CommonService commonService(RestTemplate restTemplate) {
        // The literal "client" is passed through unchanged to DefaultCommonService.
        return new DefaultCommonService(restTemplate, "client");
    }

    @Bean
    @RefreshScope
    public FileService fileService(RestTemplate restTemplate) {
        return new DefaultFileService(restTemplate);
    }

    @Bean
    @RefreshScope
    public ProjectService projectService(RestTemplate restTemplate) {
        return new DefaultProjectService(restTemplate);
    }

    @Bean
    @RefreshScope
    public UserService userService() {
        // Calling applicationEventService() here goes through the @Configuration proxy, so the
        // container's existing bean is returned rather than a second instance.
        return new DefaultUserService(applicationEventService(), context);
    }

    @Bean
    public DataService dataService(FileService fileService) {
        // A global static default is set as a side effect of building this bean. Code that reads
        // BatchRecordType.DEFAULT_TYPE before the bean is created still sees the earlier value.
        BatchRecordType.DEFAULT_TYPE = BatchRecordType.DOWNLOAD;
        return new DefaultSqliteDataService(fileService);
    }

    @Bean
    public GUIBackgroundService backgroundService(CurrentSettings settings) {
        return new GUIBackgroundService(settings);
    }


    // *** Configure non-auto beans ***
    @Bean
    public ApplicationEventService applicationEventService() {
        return new ApplicationEventService();
    }

    /**
     * ${APPDATA:.} falls back to "." when APPDATA is undefined. ignoreResourceNotFound lets
     * startup continue without the file, leaving the defaults in place.
     */
    @Component
    @ConfigurationProperties(prefix = "settings")
    @PropertySource(value = "file:${APPDATA:.}/genean/settings.properties", encoding = "utf-8", ignoreResourceNotFound = true)
    public static class GUICurrentSettings extends CurrentSettings {
        static {
            // Runs once when the class is initialised, before any instance is bound. An empty
            // APPDATA is treated the same as a missing one. For example, with APPDATA unset,
            // DEFAULT_FILE becomes "." + separator + appDir + separator + "settings.properties".
            String appdata = System.getenv("APPDATA");
            if (appdata == null || appdata.isEmpty()) {
                appdata = ".";
            }
            DEFAULT_FILE = appdata + File.separator + CurrentSession.getAppDir() + File.separator + "settings.properties";
        }
    }
}
