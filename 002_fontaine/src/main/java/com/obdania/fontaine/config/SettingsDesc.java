/*
 * Spring component whose fields are filled from configuration properties under the settings.source
 * prefix, describing the choices offered to the user: a list of visit nodes and a map of supported
 * languages. Each VisitNodeDesc is a plain holder of a node's name, key, URL and optional OSS and
 * S3 endpoints. Both collections start empty, so a bean bound with no matching properties returns
 * empty collections rather than null.
 */
package com.obdania.fontaine.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "settings.source")
public class SettingsDesc {
    private List<VisitNodeDesc> visitNodes = new ArrayList<>();
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private Map<String, String> supportedLanguages = new LinkedHashMap<>();

    public SettingsDesc() {
    }

    public List<VisitNodeDesc> getVisitNodes() {
        return this.visitNodes;
    }

    /**
     * Stores the given list as is; passing null makes getVisitNodes return null.
     */
    public SettingsDesc setVisitNodes(List<VisitNodeDesc> visitNodes) {
        this.visitNodes = visitNodes;
        return this;
    }

    public Map<String, String> getSupportedLanguages() {
        return this.supportedLanguages;
    }

    public SettingsDesc setSupportedLanguages(Map<String, String> supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
        return this;
    }

    /**
     * Static nested class, so it can be created without an outer SettingsDesc instance.
     */
    public static class VisitNodeDesc {
        private String name;
        private String key;
        private String url;
        private String ossEndpoint;
        private String s3Endpoint;

        /**
         * Public no-argument constructor that JavaBean-style property binding can use to create
         * each list element.
         */
        public VisitNodeDesc() {
        }

        public String getName() {
            return this.name;
        }

        public VisitNodeDesc setName(String name) {
            this.name = name;
            return this;
        }

        public String getKey() {
            return this.key;
        }

        public VisitNodeDesc setKey(String key) {
            this.key = key;
            return this;
        }

        public String getUrl() {
            return this.url;
        }

        public VisitNodeDesc setUrl(String url) {
            this.url = url;
            return this;
        }

        public String getOssEndpoint() {
            return this.ossEndpoint;
        }

        public VisitNodeDesc setOssEndpoint(String ossEndpoint) {
            this.ossEndpoint = ossEndpoint;
            return this;
        }

        public String getS3Endpoint() {
            return this.s3Endpoint;
        }

        public VisitNodeDesc setS3Endpoint(String s3Endpoint) {
            this.s3Endpoint = s3Endpoint;
            return this;
        }
    }
}
