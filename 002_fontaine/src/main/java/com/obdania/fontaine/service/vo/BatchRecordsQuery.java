package com.obdania.fontaine.service.vo;

import com.obdania.fontaine.constant.BatchRecordType;

/**
 * Selects batch records; status filtering and paging are left to the caller.
 */
public class BatchRecordsQuery {

    /**
     * all download batches.
     */
    public static final BatchRecordsQuery downloadQuery = new BatchRecordsQuery(BatchRecordType.DOWNLOAD);

    private final BatchRecordType type;

    public BatchRecordsQuery(BatchRecordType type) {
        this.type = type;
    }

    /**
     * @return the batch type to select, null for all types.
     */
    public BatchRecordType getType() {
        return type;
    }
}
