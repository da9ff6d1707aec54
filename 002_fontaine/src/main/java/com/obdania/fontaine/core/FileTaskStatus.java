package com.obdania.fontaine.core;

import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.exceptions.ClientException;
import com.obdania.fontaine.exceptions.FileDeniedException;
import com.obdania.fontaine.exceptions.PermissionDeniedException;
import com.obdania.fontaine.exceptions.RetryFailedRuntimeException;
import com.obdania.fontaine.exceptions.UnknownServerTypeException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.aliyun.oss.ServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkServiceException;

import java.io.IOException;
import java.util.Comparator;

/**
 * File task status values ({@link FileTaskInfo#getStatus()}).
 * 4xx errors are retried by the task, 5xx and above are not.
 */
public final class FileTaskStatus {
    public static final int WAITING = 0;
    public static final int RUNNING = 100;
    public static final int VERIFYING = 200;
    public static final int PAUSED = 300;
    /** unclassified transfer error */
    public static final int ERROR = 400;
    /** no permission to the file */
    public static final int ERROR_PERMISSION = 401;
    /** the service refused the request (ret code) or the file is gone */
    public static final int ERROR_SERVER = 402;
    /** the local file cannot be held */
    public static final int ERROR_LOCAL_FILE = 403;
    /** the object storage refused the request */
    public static final int ERROR_STORAGE = 404;
    /** network or disk I/O error */
    public static final int ERROR_IO = 405;
    /** unsupported storage type */
    public static final int ERROR_UNKNOWN_STORAGE = 406;
    public static final int VERIFY_FAILED = 500;
    public static final int FINISHED = 600;
    public static final int CANCELED = 700;

    private FileTaskStatus() {
    }

    public static int errorStatusOfException(Throwable error) {
        while ((error instanceof WrapRuntimeException || error instanceof RetryFailedRuntimeException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        if (error instanceof PermissionDeniedException) {
            return ERROR_PERMISSION;
        } else if (error instanceof UnknownServerTypeException) {
            return ERROR_UNKNOWN_STORAGE;
        } else if (error instanceof BGIRuntimeException) {
            return ERROR_SERVER;
        } else if (error instanceof FileDeniedException) {
            return ERROR_LOCAL_FILE;
        } else if (error instanceof ClientException || error instanceof ServiceException
                || error instanceof SdkServiceException) {
            return ERROR_STORAGE;
        } else if (error instanceof IOException || error instanceof com.aliyun.oss.ClientException
                || error instanceof SdkClientException) {
            return ERROR_IO;
        }
        return ERROR;
    }

    /**
     * Orders statuses from the most active: running, verifying, waiting, paused, errors, finished, canceled.
     * The first status of a sorted list is the aggregate status of a batch.
     */
    public static class StatusComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer o1, Integer o2) {
            return Integer.compare(getStatusValue(o1), getStatusValue(o2));
        }

        // same mapping as the GUI's TransferStatusComparator, depends on the status values
        private static int getStatusValue(int status) {
            if (status < 100) {
                return status + 100 + 1;
            } else if (status >= 300) {
                return status + 10;
            }
            return status - 100;
        }
    }
}
