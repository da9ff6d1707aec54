package com.obdania.fontaine.service.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file or directory of the user's upload space.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserFileItem {
    private long fileId;
    private String projectNo;
    private String name;
    private String path;
    private int storageType;
    private long fileSize;
    private long createTime;
    private long updateTime;
}
