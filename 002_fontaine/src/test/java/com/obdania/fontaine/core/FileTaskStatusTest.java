package com.obdania.fontaine.core;

import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.exceptions.FileDeniedException;
import com.obdania.fontaine.exceptions.PermissionDeniedException;
import com.obdania.fontaine.exceptions.RetryFailedRuntimeException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.obdania.fontaine.core.FileTaskStatus.errorStatusOfException;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FileTaskStatusTest {

    @Test
    void errorsMapToRetriable4xxCodesThroughWrappers() {
        // Both null and an unrecognised exception map to 400.
        assertEquals(400, errorStatusOfException(null));
        assertEquals(400, errorStatusOfException(new RuntimeException("unfinished")));
        assertEquals(401, errorStatusOfException(new PermissionDeniedException()));
        assertEquals(402, errorStatusOfException(new BGIRuntimeException("gone", 0)));
        // Wrappers are looked through to the cause that decides the status.
        assertEquals(403, errorStatusOfException(new RetryFailedRuntimeException(new FileDeniedException())));
        assertEquals(405, errorStatusOfException(new WrapRuntimeException(new IOException())));
    }

    /**
     * A batch takes its status from its files' statuses.
     */
    private static int batchStatus(Integer... statuses) {
        BatchFileEntity batch = new BatchFileEntity(BatchRecordType.DOWNLOAD);
        batch.setFiles(Arrays.stream(statuses).map(s -> new DownloadFileInfo().setStatus(s)).collect(Collectors.toList()));
        return batch.getStatus();
    }

    @Test
    void batchStatusIsTheMostActiveFileStatus() {
        // running < verifying < waiting < paused < errors < finished < canceled
        assertEquals(100, batchStatus(600, 0, 200, 300, 100));
        // Numeric order does not decide: 200 wins over 0, and 0 wins over 300.
        assertEquals(200, batchStatus(600, 0, 200));
        assertEquals(0, batchStatus(700, 410, 300, 0));
        assertEquals(300, batchStatus(700, 500, 410, 300));
        // 410 wins over 500, and both win over 600 and 700.
        assertEquals(410, batchStatus(700, 600, 500, 410));
        assertEquals(600, batchStatus(700, 600));
    }
}
