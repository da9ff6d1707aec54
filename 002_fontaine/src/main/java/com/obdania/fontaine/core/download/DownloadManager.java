/*
 * Plugs download-specific parts into the shared task manager. Each DownloadFileInfo becomes a
 * DownloadFileTask that gets the manager's executor, credential provider and block manager. Batch
 * ids come from a generator given the "d" prefix, and task agents are serialized as JSON through
 * the injected ObjectMapper. Credentials are requested from the file service one file at a time,
 * through a provider built on the cacheable base class.
 */
package com.obdania.fontaine.core.download;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.core.AbstractCacheableCredentialProvider;
import com.obdania.fontaine.core.AbstractTaskManager;
import com.obdania.fontaine.core.BatchIdGenerator;
import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileAgentSerializer;
import com.obdania.fontaine.core.FileBlockManager;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskSettingsFactory;
import com.obdania.fontaine.core.impl.DefaultFileSettingsFactory;
import com.obdania.fontaine.core.impl.JsonFileAgentSerializer;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class DownloadManager extends AbstractTaskManager<DownloadFileInfo, DownloadFileTask> {

    protected final ObjectMapper mapper;
    private final FileTaskSettingsFactory settingsFactory;

    public DownloadManager(CurrentSettings settings, FileService fileService, ObjectMapper mapper) {
        // The provider is built in the super call, before mapper and settingsFactory are assigned,
        // so it can only use what is passed to it here: the file service.
        super(settings, new DownloadCredentialProvider(fileService));
        this.mapper = mapper;
        // One settings factory for the whole manager; createTask hands this same instance to every
        // task.
        this.settingsFactory = new DefaultFileSettingsFactory(settings);
    }

    @Override
    protected DownloadFileTask createTask(DownloadFileInfo taskInfo,
                                          ExecutorService service,
                                          CredentialProvider provider,
                                          FileBlockManager blockManager) {
        // Every task shares the manager's settingsFactory, so all downloads read their settings
        // from the same CurrentSettings.
        return new DownloadFileTask(taskInfo, provider, blockManager, service, settingsFactory);
    }

    @Override
    protected BatchIdGenerator<?> createIdGenerator() {
        return new DefaultBatchIdGenerator("d");
    }

    @Override
    protected FileAgentSerializer agentSerializer() {
        // Each call builds a new serializer, but all of them share the injected mapper and its
        // configuration.
        return new JsonFileAgentSerializer(mapper);
    }

    /**
     * download credentials of a file, cached until they expire
     */
    private static class DownloadCredentialProvider extends AbstractCacheableCredentialProvider {
        private final FileService fileService;

        private DownloadCredentialProvider(FileService fileService) {
            this.fileService = fileService;
        }

        @Override
        protected RetResultEntity<?> fetchToken(FileTaskInfo info) {
            // Asks for a token for exactly one file: the task's file id in a one-element list,
            // under its project id. The returned entity is read by the base class.
            return fileService.downloadToken(info.getProjectId(), List.of(info.getFileId()));
        }
    }
}
