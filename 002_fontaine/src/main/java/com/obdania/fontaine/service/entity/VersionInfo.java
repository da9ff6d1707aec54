/*
 * Data holder that DefaultCommonService.checkVersion fills from the version api response; Lombok
 * generates getters and setters that return this, so setter calls can be chained.
 */
package com.obdania.fontaine.service.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A client release newer than the running one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VersionInfo {
    private String tag;
    private long build;
    private long timestamp;
    private String log;
    private boolean force;
    private boolean autoUpdate;
    private String fullPackageUrl;
    private String patchUrl;
    private long serverTime;
}
