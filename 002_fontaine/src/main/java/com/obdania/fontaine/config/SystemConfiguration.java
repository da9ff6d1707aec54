/*
 * Exposes five service accessors, one each for common, file, project, user and data services, for
 * callers needing them together.
 */
package com.obdania.fontaine.config;

import com.obdania.fontaine.service.CommonService;
import com.obdania.fontaine.service.DataService;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.ProjectService;
import com.obdania.fontaine.service.UserService;

public interface SystemConfiguration {
    CommonService commonService();

    FileService fileService();

    ProjectService projectService();

    UserService userService();

    DataService dataService();
}
