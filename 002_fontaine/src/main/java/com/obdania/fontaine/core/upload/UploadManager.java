/*
 * Upload flavour of the generic task manager. The constructor wires a credential provider built on
 * FileService and one settings factory shared by every task, and the overrides supply new
 * UploadFileTask instances, an id generator with prefix "u" and a JSON agent serializer built on
 * the given ObjectMapper.
 */
package com.obdania.fontaine.core.upload;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.core.AbstractTaskManager;
import com.obdania.fontaine.core.BatchIdGenerator;
import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileAgentSerializer;
import com.obdania.fontaine.core.FileBlockManager;
import com.obdania.fontaine.core.FileTaskSettingsFactory;
import com.obdania.fontaine.core.impl.DefaultFileSettingsFactory;
import com.obdania.fontaine.core.impl.JsonFileAgentSerializer;
import com.obdania.fontaine.service.DefaultUploadCredentialProvider;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ExecutorService;

public class UploadManager extends AbstractTaskManager<UploadFileInfo, UploadFileTask> {

    protected final ObjectMapper mapper;
    private final FileTaskSettingsFactory settingsFactory;

    /**
     * The credential provider is built here from FileService, while the block manager and executor
     * later passed to createTask come from the base class.
     */
    public UploadManager(CurrentSettings settings, FileService fileService, ObjectMapper mapper) {
        super(settings, new DefaultUploadCredentialProvider(fileService));
        this.mapper = mapper;
        this.settingsFactory = new DefaultFileSettingsFactory(settings);
    }

    @Override
    protected UploadFileTask createTask(UploadFileInfo taskInfo,
                                        ExecutorService service,
                                        CredentialProvider provider,
                                        FileBlockManager blockManager) {
        // Every task gets the manager's single settings factory, which resolves its own
        // FileTaskSettings in createFileClient.
        return new UploadFileTask(taskInfo, provider, blockManager, service, settingsFactory);
    }

    @Override
    protected BatchIdGenerator<?> createIdGenerator() {
        // Upload batch ids come from a generator constructed with prefix "u".
        return new DefaultBatchIdGenerator("u");
    }

    @Override
    protected FileAgentSerializer agentSerializer() {
        // Builds a new JsonFileAgentSerializer on each call, all using the injected ObjectMapper.
        return new JsonFileAgentSerializer(mapper);
    }
}
