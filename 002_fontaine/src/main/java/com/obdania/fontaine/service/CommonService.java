package com.obdania.fontaine.service;

import com.obdania.fontaine.service.entity.VersionInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public interface CommonService {

    /**
     * Request the server time, and keep its offset to the local time in {@link CurrentSession}.
     *
     * @return server time.
     */
    ServerTime serverTime();

    /**
     * @return the newer client version, null when there is no update.
     */
    VersionInfo checkVersion();

    @Getter
    @Setter
    @Accessors(chain = true)
    class ServerTime {
        private long time;
        private boolean checkApiEnable;
    }
}
