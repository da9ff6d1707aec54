package com.obdania.fontaine.service;

import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;

import java.util.List;
import java.util.Optional;

/**
 * Local store of the user's batch records. The returned entities are the live instances the
 * transfer tasks update; the service saves their changes.
 */
public interface DataService {

    /**
     * Open the database of the logged-in user.
     */
    void open();

    /**
     * Save pending changes and close the database.
     */
    void close();

    void addBatch(BatchFileEntity batch);

    List<BatchFileEntity> queryBatch(BatchRecordsQuery query);

    Optional<BatchFileEntity> getBatchById(String batchId);

    void deleteBatch(String batchId);

    void deleteBatchFile(String batchId, Long fileId);
}
