/*
 * Uploads one local file to object storage. createFileClient resolves credentials and settings and
 * picks an OSS or S3-style client. acquireWorkers then builds either one sequential
 * LocalFileUploader or a LocalFileReader that fills pooled buffers for several BufferUploader
 * consumers on a shared queue. All workers work through the file's FileBlockAgent, which hands out
 * blocks and tracks progress and completion. When the task stops, onStop asks the client to
 * complete the upload, sets the final status and, once the outcome is settled, deletes the saved
 * block progress.
 */
package com.obdania.fontaine.core.upload;

import com.obdania.fontaine.core.AbstractBufferedWriteWorker;
import com.obdania.fontaine.core.AbstractFileTask;
import com.obdania.fontaine.core.AbstractQueuedBufferReadWorker;
import com.obdania.fontaine.core.CloseableBlockingQueue;
import com.obdania.fontaine.core.CredentialProvider;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.FileBlockManager;
import com.obdania.fontaine.core.FileTaskSettings;
import com.obdania.fontaine.core.FileTaskSettingsFactory;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.core.StoppableRunnable;
import com.obdania.fontaine.core.impl.BlockPartInputStream;
import com.obdania.fontaine.core.impl.ByteBufferInputStream;
import com.obdania.fontaine.core.impl.CloseableBlockingQueueWrapper;
import com.obdania.fontaine.core.pool.DefaultQueuedBufferChannel;
import com.obdania.fontaine.core.pool.QueuedBufferChannel;
import com.obdania.fontaine.exceptions.UnknownServerTypeException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.obdania.fontaine.sdk.oss.OssUploadClient;
import com.obdania.fontaine.sdk.s3.S3UploadClient;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.transfer.StorageServeCredentials;
import com.obdania.fontaine.utils.FormatUtils;
import com.obdania.fontaine.utils.Retry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedTransferQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFileTask extends AbstractFileTask<UploadClient, UploadFileInfo> {

    private static final Logger log = LoggerFactory.getLogger(UploadFileTask.class);

    /**
     * Supplies the storage credentials, which decide the key fallback, the settings and the client
     * type in createFileClient.
     */
    private final CredentialProvider provider;

    /**
     * Set once acquireWorkers has built workers and cleared by onStart, so each start creates its
     * workers only once.
     */
    private boolean workerCreated;

    /**
     * Carries filled buffers from the reader to the uploaders. It is kept across restarts and
     * reopened, because the reader closes it when it stops.
     */
    private CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue;

    /**
     * Pool of reusable block-sized buffers, created lazily for the parallel path and reset on
     * later starts.
     */
    private QueuedBufferChannel<FileBlockAgent.BlockPart> bufferChannel;

    private final FileTaskSettingsFactory settingsFactory;

    /**
     * Assigned only in createFileClient, so settings() returns null until a client has been
     * created.
     */
    private FileTaskSettings settings;

    protected UploadFileTask(UploadFileInfo fileInfo, CredentialProvider provider, FileBlockManager blockManager, ExecutorService service, FileTaskSettingsFactory settingsFactory) {
        super(fileInfo, blockManager, service);
        this.provider = provider;
        this.settingsFactory = settingsFactory;
    }

    /**
     * Synchronized with onStop. It releases the buffer pool and drops it, so the next
     * acquireWorkers builds a new one; the queue is only emptied and keeps its object.
     */
    @Override
    public synchronized void close() {
        super.close();
        if (bufferChannel != null) {
            bufferChannel.close();
            this.bufferChannel = null;
        }
        if (queue != null) {
            queue.clear();
        }
    }

    @Override
    protected FileTaskSettings settings() {
        return settings;
    }

    /**
     * Fetches credentials for the record and, when the record has no key yet, copies the
     * credential's key into it before deriving settings from the serve type.
     */
    @Override
    protected UploadClient createFileClient() {
        UploadFileInfo fileInfo = getFileInfo();

        StorageServeCredentials credential = provider.credential(fileInfo);

        if (fileInfo.getKey() == null || fileInfo.getKey().isEmpty()) {
            fileInfo.setKey(credential.getKey());
        }

        this.settings = settingsFactory.settings(credential.getServeType(), fileInfo);

        // AliyunOSS gets its own client, while AmazonS3, OBS and MinIO share the S3 client. Each
        // gets the endpoint override from the settings, and any other type throws
        // UnknownServerTypeException.
        switch (credential.getServeType()) {
            case AliyunOSS:
                return new OssUploadClient(fileInfo, provider)
                        .withEndpointOverride(settings.getEndpointOverride());
            case AmazonS3:
            case OBS:
            case MinIO:
                return new S3UploadClient(fileInfo, provider)
                        .withEndpointOverride(settings.getEndpointOverride());
            default:
                throw new UnknownServerTypeException();
        }
    }

    /**
     * The workerSize argument is not used; the worker count comes from
     * settings.getParallelBlocks(). A second call before onStart returns an empty list, so no
     * extra workers are scheduled.
     */
    @Override
    protected Collection<StoppableRunnable> acquireWorkers(int workerSize) {
        if (workerCreated) {
            return Collections.emptyList();
        }

        int parallelBlocks = settings.getParallelBlocks();
        UploadFileInfo fileInfo = getFileInfo();
        long size = fileInfo.getSize();
        int blockSize = fileInfo.getAgent().currentBlockSize();
        // A file that fits in one block is uploaded sequentially. With a 3 MiB file and 8 MiB
        // blocks, parallelBlocks becomes 1 and only a LocalFileUploader is created.
        if (blockSize >= size) {
            parallelBlocks = 1;
        }

        List<StoppableRunnable> works = new ArrayList<>();
        UploadClient client = client();

        int memorySize = 0;
        if (parallelBlocks > 1) {
            // The pool holds two buffers per parallel upload, so the reader can fill ahead while
            // uploads run. With parallelBlocks 4 and 8 MiB blocks, that is 8 buffers and 64 MiB of
            // extra memory.
            memorySize = parallelBlocks * 2 * blockSize;
            if (bufferChannel == null) {
                bufferChannel = new DefaultQueuedBufferChannel<>(parallelBlocks * 2, blockSize);
            }
            else {
                bufferChannel.reset();
            }

            if (queue == null) {
                queue = new CloseableBlockingQueueWrapper<>(new LinkedTransferQueue<>());
            }
            else {
                // Reopening is needed because LocalFileReader.postStop closes the queue. Clearing
                // it first drops items left over from the previous run.
                queue.clear();
                queue.reOpen();
            }

            long waitTimeout = settings.getWaitInterval().toMillis();
            // One reader feeds parallelBlocks uploaders, and all of them share the same client and
            // queue.
            works.add(new LocalFileReader(fileInfo, queue, bufferChannel, waitTimeout));
            for (int i = 0; i < parallelBlocks; i++) {
                works.add(new BufferUploader(fileInfo, client, queue, waitTimeout));
            }
        }
        else {
            works.add(new LocalFileUploader(fileInfo, client));
        }

        log.info("[File] file scheduling ({}): parallel={}, block={}, additional memory require={}",
                fileInfo.getRecordId(),
                parallelBlocks,
                parallelBlocks > 1 ? FormatUtils.humanReadableSize(blockSize) : FormatUtils.humanReadableSize(size),
                (memorySize > 0 ? FormatUtils.humanReadableSize(memorySize) : 0));

        this.workerCreated = true;
        return works;
    }

    /**
     * Counts the error, applies the status code mapped from the exception, stores the message and
     * finish time, and logs unless the error is a WrapRuntimeException marked to skip logging.
     */
    @Override
    public void onError(Throwable error) {
        UploadFileInfo fileInfo = getFileInfo();
        fileInfo.addErrorTimes(1);
        int errorCode = FileTaskStatus.errorStatusOfException(error);
        // Goes through the conditional setter rather than setStatus, so whether the error code is
        // applied depends on the current status.
        fileInfo.setStatusIfLessThen(FileTaskStatus.ERROR, errorCode);
        if (error != null) {
            fileInfo.setErrMsg(error.getMessage());
        }
        fileInfo.setFinishedTime(System.currentTimeMillis());
        boolean printLog = true;
        if (error instanceof WrapRuntimeException) {
            printLog = !((WrapRuntimeException) error).isSkipLog();
        }
        if (printLog) {
            log.error("[File] File task upload error, file=" + fileInfo.getRecordId() + ", status=" + errorCode + ". ", error);
        }
    }

    @Override
    protected void onStart() {
        // Clearing the flag lets acquireWorkers build a fresh set of workers for this run.
        workerCreated = false;
    }

    /**
     * Finalization only starts when every block is transferred and the conditional change to
     * VERIFYING succeeds. The else branches cover the change failing after all blocks were sent,
     * which is logged, and the file being incomplete; both only notify the agent.
     */
    @Override
    protected synchronized void onStop() {
        UploadFileInfo fileInfo = getFileInfo();
        FileBlockAgent agent = agent();
        UploadClient client = client();
        fileInfo.setFinishedTime(System.currentTimeMillis());
        try{
            if (agent.allTransferred() && fileInfo.setStatusIfLessThen(FileTaskStatus.PAUSED, FileTaskStatus.VERIFYING)) {
                // complete() decides the outcome. If it succeeds the file is FINISHED. If it fails
                // while all blocks are still transferred the file is VERIFY_FAILED. Otherwise the
                // status is ERROR and the progress file is kept.
                boolean validate = client.complete();
                boolean clearProgress = false;
                if (validate) {
                    fileInfo.setStatus(FileTaskStatus.FINISHED);
                    clearProgress = true;
                } else if (agent.allTransferred()) {
                    fileInfo.setStatus(FileTaskStatus.VERIFY_FAILED);
                    clearProgress = true;
                } else {
                    fileInfo.setStatus(FileTaskStatus.ERROR);
                }

                if (clearProgress) {
                    // Saved block progress is removed only for a settled outcome, FINISHED or
                    // VERIFY_FAILED, so an ERROR run keeps its progress.
                    deleteBlockProgress();
                }
            }
            else if (agent.allTransferred()) {
                log.error("[File] File task finished and status change failed. File={}, Transferred={}/{}, Status={}",
                        fileInfo.getRecordId(), agent.getTransferred(), agent.getSize(), fileInfo.getStatus());
                notifyBlockAgent(agent, false);
            }
            else {
                notifyBlockAgent(agent, false);
            }
        }
        finally {
            // In finally, so the agent is marked checked even when complete() or a status change
            // throws.
            agent.markChecked();
        }
    }

    /**
     * Removes the file holding saved block progress. If an immediate delete fails, removal is
     * scheduled for JVM exit, and any exception is logged, not thrown.
     */
    protected void deleteBlockProgress() {
        File infoFile = getFileInfo().getInfoFile();
        try {
            if (infoFile.exists()) {
                if (!infoFile.delete()) {
                    infoFile.deleteOnExit();
                }
            }
        }
        catch (Exception e) {
            log.error("[Data] Clear File block agent info error at: " + infoFile, e);
        }
    }

    /**
     * Sequential worker used when only one block runs at a time: it reads each block straight from
     * a FileChannel and uploads it in order on this thread.
     */
    private static class LocalFileUploader implements StoppableRunnable {

        private final UploadFileInfo fileInfo;

        private final FileBlockAgent agent;

        private final UploadClient client;

        public LocalFileUploader(UploadFileInfo fileInfo, UploadClient client) {
            this.fileInfo = fileInfo;
            this.agent = fileInfo.getAgent();
            this.client = client;
        }

        @Override
        public void run() {
            // A second call while running returns at once, and a file whose agent is already
            // finished is skipped.
            if (running) {
                return;
            }

            running = true;
            boolean exit = agent.finished();
            if (exit) {
                return;
            }

            try (FileInputStream input = new FileInputStream(fileInfo.getClientPath())) {
                try (FileChannel channel = input.getChannel()) {
                    // The remote upload is prepared only for a non-empty file larger than one
                    // block, so a single-block or empty file goes out without buildUpload.
                    if (agent.currentBlockSize() < fileInfo.getSize() && fileInfo.getSize() > 0) {
                        client.prepareUpload();
                    }

                    do {
                        Optional<FileBlockAgent.BlockPart> blockPart = agent.nextBlock();
                        boolean zeroPart = false;
                        // For a zero-byte file nextBlock gives nothing, so one synthetic empty
                        // part is uploaded and then the agent is marked finished, which ends the
                        // loop.
                        if (!blockPart.isPresent() && fileInfo.getSize() == 0) {
                            zeroPart = true;
                            blockPart = Optional.of(FileBlockAgent.emptyPart(agent));
                        }

                        if (!blockPart.isPresent()) {
                            break;
                        }

                        FileBlockAgent.BlockPart part = blockPart.get();
                        // Each block is retried through Retry until it succeeds, with
                        // agent.finished() as the break condition, so a finished or stopped
                        // transfer stops further attempts.
                        Retry.of(() -> doUpload(part, channel))
                                .breakIf(agent::finished, null)
                                .build()
                                .call();

                        if (log.isDebugEnabled()) {
                            log.debug("[Block] ({}) => upload block: {}, speed={}/s",
                                    fileInfo.getRecordId(),
                                    part,
                                    FormatUtils.humanReadableSize(agent.getSpeed()));
                        }

                        if (zeroPart) {
                            agent.markFinished();
                        }

                        // The loop continues until the agent reports finished or stop() clears
                        // running.
                        exit = agent.finished();
                    }
                    while (!exit && running);
                }
            }
            catch (IOException e) {
                throw new WrapRuntimeException(e);
            }
        }

        private void doUpload(FileBlockAgent.BlockPart part, FileChannel channel) throws IOException {
            // Resetting the consumed count and seeking to the block head lets every attempt,
            // including retries, send the block from its first byte.
            part.consumeTo(0);
            long startOffset = part.getHead();
            if (startOffset > 0) {
                channel.position(startOffset);
            }

            // The stream reads from the channel's current position, and BlockPartInputStream
            // receives it together with the part for the upload call.
            InputStream inputStream = Channels.newInputStream(channel);

            client.upload(part, new BlockPartInputStream(part, inputStream));
        }

        @Override
        public void stop() {
            this.running = false;
        }

        private volatile boolean running = false;

        @Override
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Producer of the parallel path: it reads the next unprepared block from the file into a
     * pooled buffer, tags the buffer with its block and puts it on the queue for BufferUploader
     * workers.
     */
    private static class LocalFileReader extends AbstractBufferedWriteWorker<FileBlockAgent.BlockPart> {

        private final UploadFileInfo fileInfo;

        private final FileBlockAgent agent;

        private final CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue;

        /**
         * Counted down on each stop. The queue is closed once it reaches zero, so several readers
         * sharing one latch close it only after the last one stops. The default count is 1.
         */
        private final CountDownLatch closeLatch;

        private FileChannel channel;

        private FileBlockAgent.BlockPart currentBlock;

        public LocalFileReader(UploadFileInfo fileInfo, CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue, QueuedBufferChannel<FileBlockAgent.BlockPart> bufferChannel, long timeout) {
            this(fileInfo, new CountDownLatch(1), queue, bufferChannel, timeout);
        }

        public LocalFileReader(UploadFileInfo fileInfo, CountDownLatch closeLatch, CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue, QueuedBufferChannel<FileBlockAgent.BlockPart> bufferChannel, long timeout) {
            super(bufferChannel, timeout);
            this.fileInfo = fileInfo;
            this.agent = fileInfo.getAgent();
            this.queue = queue;
            this.closeLatch = closeLatch;
        }

        /**
         * Opens the file channel on first start, or again if a previous stop closed it. A missing
         * file is rethrown wrapped in WrapRuntimeException.
         */
        @Override
        protected void postStart() {
            if (channel == null || !channel.isOpen()) {
                File file = new File(fileInfo.getClientPath());
                try {
                    channel = new FileInputStream(file).getChannel();
                } catch (FileNotFoundException e) {
                    throw new WrapRuntimeException(e);
                }
            }
        }

        /**
         * Drops the current block, closes the channel, counts down the latch and, once the latch
         * is at zero, closes the queue before the base class handles the stop.
         */
        @Override
        protected void postStop(Exception e) {
            this.currentBlock = null;
            if (channel != null && channel.isOpen()) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            closeLatch.countDown();
            if (closeLatch.getCount() < 1) {
                queue.close();
            }
            super.postStop(e);
        }

        /**
         * Returns true when this reader has nothing left to queue, because the agent is finished
         * or no unprepared block remains, and false after a filled buffer has been put on the
         * queue.
         */
        @Override
        protected boolean writeBuffer(QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart> bufferItem) throws Exception {
            boolean exit = agent.finished();
            if (exit) {
                currentBlock = null;
                return true;
            }

            // A new block is taken only when none is held or the current one is already prepared
            // or transferred, and parts already finished are not kept.
            if (currentBlock == null || currentBlock.prepared() || currentBlock.transferred()) {
                Optional<FileBlockAgent.BlockPart> blockPart = agent.nextBlock();
                if (blockPart.isPresent()) {
                    FileBlockAgent.BlockPart part = blockPart.get();
                    if (!part.finished()) {
                        this.currentBlock = part;
                    }
                }
            }

            if (currentBlock == null || currentBlock.prepared() || currentBlock.transferred()) {
                this.currentBlock = null;
                return true;
            }

            // A reused block is read again from its start, so a non-zero consumed count is reset
            // to 0 and logged.
            if (currentBlock.getConsumed() > 0) {
                log.info("File upload block consume offset reset [{}]: {}/{} -> {}",
                        currentBlock.getIndex(),
                        currentBlock.getConsumed(),
                        currentBlock.size(),
                        0);
                this.currentBlock.consumeTo(0);
            }

            long position = channel.position();
            long start = currentBlock.getHead();
            // Seeks the shared channel to the block head when it is elsewhere, for example after a
            // block was handed out again, so the bytes always match the block.
            if (position != start) {
                log.info("File upload reader offset backtrack [{}]: {} -> {}",
                        currentBlock.getIndex(),
                        position,
                        start);
                channel.position(start);
            }

            ByteBuffer buffer = bufferItem.buffer();

            int capacity = buffer.capacity();

            // A block smaller than the buffer limits the buffer to the block size. A 3 MiB last
            // block in an 8 MiB buffer gets a 3 MiB limit, so reading stops at the block end.
            if (capacity > currentBlock.size()) {
                buffer.limit((int) currentBlock.size());
            }

            long startPosition = buffer.position();

            try {
                // Reads until the buffer is full or the file ends, recording prepared progress
                // after each read. If the agent finishes mid-read, the block is abandoned.
                while (channel.read(buffer) > -1) {
                    currentBlock.prepareTo(buffer.position() + 1);
                    if (!buffer.hasRemaining()) {
                        break;
                    }
                    if (agent.finished()) {
                        currentBlock = null;
                        return true;
                    }
                }
            }
            catch (BufferOverflowException e) {
                log.error("buffer overflow at part: {}, buffer pos: {}/{}, size: {}/{}", currentBlock, buffer.position(), startPosition, buffer.limit(), capacity);
                throw e;
            }

            // Flipping turns the buffer from filling to draining, so the uploader sends bytes from
            // position 0 up to what was read.
            buffer.flip();

            bufferItem.data(currentBlock);
            queue.put(bufferItem);

            if (log.isDebugEnabled()) {
                log.debug("[Block] ({}) <= upload block buffer: {}, prepareSpeed={}/s",
                        fileInfo.getRecordId(),
                        currentBlock,
                        FormatUtils.humanReadableSize(agent.getPrepareSpeed()));
            }

            return false;
        }

    }

    /**
     * Consumer of the parallel path: it takes filled buffers from the queue and uploads each one
     * as its tagged block through the shared client.
     */
    private static class BufferUploader extends AbstractQueuedBufferReadWorker<FileBlockAgent.BlockPart> {

        private final FileBlockAgent agent;

        private final UploadClient client;

        public BufferUploader(UploadFileInfo fileInfo, UploadClient client, CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue, long timeout) {
            super(queue, timeout);
            this.agent = fileInfo.getAgent();
            this.client = client;
        }

        @Override
        protected void postStart() {
            // Each uploader prepares the upload at start, and UploadClient's double-checked lock
            // lets only one of them build it.
            client.prepareUpload();
        }

        @Override
        protected boolean readBuffer(ByteBuffer buffer, FileBlockAgent.BlockPart data) throws Exception {
            if (agent.finished()) {
                return true;
            }

            // The buffer is wrapped with its block. The failure handler resets the stream before
            // each retry, so every attempt resends the block from its start, and attempts stop
            // once the agent is finished.
            try (ByteBufferInputStream stream = new ByteBufferInputStream(buffer, data)) {
                Retry.of(() -> {
                            client.upload(data, stream);
                        })
                        .withEachFailHandler(e -> {
                            stream.reset();
                            return null;
                        })
                        .breakIf(agent::finished, null)
                        .build()
                        .call();

                // A zero-size file produces only one block, so the agent is marked finished
                // directly after that upload.
                if (agent.getSize() == 0) {
                    agent.markFinished();
                }

                if (log.isDebugEnabled()) {
                    log.debug("[Block] ({}) upload block: {}, speed={}/s, buffer=[{}], finished={}",
                            agent.getInfo().getRecordId(),
                            data,
                            FormatUtils.humanReadableSize(agent.getSpeed()),
                            stream.bufferConsumeInfo(),
                            data.transferred());
                }
            }

            return false;
        }
    }

}
