/*
 * Downloads one remote object into a local file and records the outcome on the shared file info.
 * createFileClient picks the client: a URL client, a zero-size client, or a storage client chosen
 * from fetched credentials. It also builds the settings that acquireWorkers, onStart and onStop
 * read later, so it has to run before them. acquireWorkers either streams each block straight to
 * disk on one thread, or builds a pipeline in which several BufferDownloaders fill pooled buffers
 * and put them on a queue ordered by block index, and one LocalFileWriter drains that queue into
 * the file. onStop then verifies the result and sets the status to FINISHED or VERIFY_FAILED.
 */
package com.obdania.fontaine.core.download;

import com.obdania.fontaine.constant.StorageConstant;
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
import com.obdania.fontaine.core.ObjectContent;
import com.obdania.fontaine.core.StoppableRunnable;
import com.obdania.fontaine.core.impl.CloseableBlockingQueueWrapper;
import com.obdania.fontaine.core.impl.SequencingBlockingQueue;
import com.obdania.fontaine.core.pool.DefaultQueuedBufferChannel;
import com.obdania.fontaine.core.pool.QueuedBufferChannel;
import com.obdania.fontaine.exceptions.FileDeniedException;
import com.obdania.fontaine.exceptions.UnknownServerTypeException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.obdania.fontaine.sdk.URLDownloadClient;
import com.obdania.fontaine.sdk.ZeroDownloadClient;
import com.obdania.fontaine.sdk.oss.OssDownloadClient;
import com.obdania.fontaine.sdk.s3.S3DownloadClient;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.transfer.StorageServeCredentials;
import com.obdania.fontaine.utils.FileUtils;
import com.obdania.fontaine.utils.FormatUtils;
import com.obdania.fontaine.utils.Retry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * The queue and buffer pool outlive a single run: acquireWorkers resets and reuses them rather
 * than rebuilding them, while close releases the pool.
 */
public class DownloadFileTask extends AbstractFileTask<DownloadClient, DownloadFileInfo> {
    private static final Logger log = LoggerFactory.getLogger(DownloadFileTask.class);
    /**
     * Reset to false at every onStart and set to true once workers exist or the file is skipped,
     * so each start hands out at most one set of workers.
     */
    private boolean workerCreated;
    private final CredentialProvider provider;
    private final FileTaskSettingsFactory settingsFactory;
    /**
     * Shared by every BufferDownloader, which puts filled buffers on it, and the single
     * LocalFileWriter, which takes them off; the last downloader to stop closes it.
     */
    private CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue;
    /**
     * Pool of parallelBlocks * 2 buffers, each blockSize bytes, lent to the downloaders and
     * carried through the queue to the writer.
     */
    private QueuedBufferChannel<FileBlockAgent.BlockPart> bufferChannel;
    private FileTaskSettings settings;


    public DownloadFileTask(DownloadFileInfo fileInfo, CredentialProvider provider, FileBlockManager blockManager, ExecutorService service, FileTaskSettingsFactory settingsFactory) {
        super(fileInfo, blockManager, service);
        this.provider = provider;
        this.settingsFactory = settingsFactory;
    }

    @Override
    public synchronized void close() {
        // The pool is released and nulled so the next acquireWorkers builds a fresh one; the queue
        // is only emptied and later reopened.
        super.close();
        if (bufferChannel != null) {
            bufferChannel.close();
            bufferChannel = null;
        }
        if (queue != null) {
            queue.clear();
        }
    }

    @Override
    protected FileTaskSettings settings() {
        return settings;
    }

    @Override
    protected DownloadClient createFileClient() {
        DownloadFileInfo fileInfo = getFileInfo();
        // A URL wins over every other field, so even a zero-size file with a URL uses the URL
        // client; no credential exists here, hence the null serve type for the settings.
        if (StringUtils.hasText(fileInfo.getUrl())) {
            settings = settingsFactory.settings(null, fileInfo);
            return new URLDownloadClient(fileInfo);
        }
        // A zero-size file without a URL needs no credential and no network read.
        if (fileInfo.getSize() == 0) {
            settings = settingsFactory.settings(null, fileInfo);
            return new ZeroDownloadClient(fileInfo);
        }
        // Credentials are fetched only for storage-backed files; their key fills in the object key
        // when the info has none.
        StorageServeCredentials credential = provider.credential(fileInfo);
        settings = settingsFactory.settings(credential.getServeType(), fileInfo);
        if (fileInfo.getKey() == null || fileInfo.getKey().isEmpty()) {
            fileInfo.setKey(credential.getKey());
        }
        // Only the OSS client gets the cached-CRC flag; S3, OBS and MinIO share the S3 client, and
        // any other serve type throws UnknownServerTypeException.
        switch(credential.getServeType()){
            case AliyunOSS:
                return new OssDownloadClient(fileInfo, provider)
                        .withEndpointOverride(settings.getEndpointOverride())
                        .useCachedCrc(settings.isTransferringVerification());
            case AmazonS3:
            case OBS:
            case MinIO:
                return new S3DownloadClient(fileInfo, provider).withEndpointOverride(settings.getEndpointOverride());
            default:
                throw new UnknownServerTypeException();
        }
    }

    @Override
    protected Collection<StoppableRunnable> acquireWorkers(int workerSize) {
        // A second call within the same start yields no workers, so the file is never downloaded
        // twice at once.
        if (workerCreated) {
            return Collections.emptyList();
        }
        int parallelBlocks = settings.getParallelBlocks();
        DownloadFileInfo fileInfo = getFileInfo();
        long size = fileInfo.getSize();
        FileBlockAgent agent = agent();
        int blockSize = agent.currentBlockSize();
        // For example, an 8 MiB block and a 5 MiB file give a single LocalFileDownloader, since
        // one block already covers the file.
        if (blockSize >= size) {
            // 超过文件大小，只单文件下载
            parallelBlocks = 1;
        }
        boolean verification = settings.isTransferringVerification();
        List<StoppableRunnable> works = new ArrayList<>();
        DownloadClient client = client();
        int startIndex = 1;
        boolean sequencing = settings.isSequencing();
        int memorySize = 0;
        if (parallelBlocks > 1) {
            // Two buffers per parallel block, so 4 blocks of 4 MiB need 32 MiB; this figure is
            // only logged.
            memorySize = parallelBlocks * 2 * blockSize;
            if (bufferChannel == null) {
                bufferChannel = new DefaultQueuedBufferChannel<>(parallelBlocks * 2, blockSize);
            } else {
                bufferChannel.reset();
            }
            if (queue == null) {
                // The writer queue must start at the first block still to be written: the loop
                // stops at the first part not transferred, so with parts 1 and 2 transferred and
                // part 3 pending, startIndex is 3. If every part is transferred, the last part's
                // index is kept; with no consuming parts, 1 is kept.
                List<FileBlockAgent.BlockPart> consuming = agent.getConsuming();
                if (consuming != null && !consuming.isEmpty()) {
                    for (FileBlockAgent.BlockPart part : consuming) {
                        startIndex = part.getIndex();
                        if (!part.transferred()) {
                            break;
                        }
                    }
                }
                // Items are keyed by the block index of their data, so the queue can order buffers
                // by block starting at startIndex, with its capacity set to parallelBlocks and the
                // sequencing setting passed through.
                queue = new CloseableBlockingQueueWrapper<>(new SequencingBlockingQueue<>(parallelBlocks, startIndex, b -> b.data().getIndex(), sequencing));
            } else {
                // The last downloader of the previous run closed this queue, so it must be emptied
                // and reopened before new workers use it.
                queue.clear();
                queue.reOpen();
            }
            long waitTimeout = settings.getWaitInterval().toMillis();
            works.add(new LocalFileWriter(fileInfo, queue, waitTimeout));
            // Counts down once per downloader in postStop; the one that brings it to zero closes
            // the queue, which tells the writer no more items will arrive.
            CountDownLatch closeLatch = new CountDownLatch(parallelBlocks);
            for (int i = 0; i < parallelBlocks; i++) {
                works.add(new BufferDownloader(fileInfo, client, closeLatch, queue, bufferChannel, waitTimeout, verification));
            }
        } else {
            works.add(new LocalFileDownloader(fileInfo, client, verification));
        }
        log.info("[File] file scheduling ({}): startIndex={}, parallel={}, block={}, transferringVerify={}, sequencing={}, additional memory require={}",
                fileInfo.getRecordId(),
                startIndex,
                parallelBlocks,
                parallelBlocks > 1 ? FormatUtils.humanReadableSize(blockSize) : FormatUtils.humanReadableSize(size),
                verification,
                sequencing,
                memorySize > 0 ? FormatUtils.humanReadableSize(memorySize) : 0
                );
        workerCreated = true;
        return works;
    }

    @Override
    public void onError(Throwable error) {
        //设置到status中
        DownloadFileInfo fileInfo = getFileInfo();
        // The error count rises on every call. setStatusIfLessThen's result is kept only for the
        // log, showing whether the error code replaced the previous status.
        fileInfo.addErrorTimes(1);
        int errorCode = FileTaskStatus.errorStatusOfException(error);
        int preStatus = fileInfo.getStatus();
        boolean ok = fileInfo.setStatusIfLessThen(FileTaskStatus.ERROR, errorCode);
        if (error != null) {
            fileInfo.setErrMsg(error.getMessage());
        }
        fileInfo.setFinishedTime(System.currentTimeMillis());
        boolean printLog = true;
        // A WrapRuntimeException can ask to be kept out of the log; any other error, including
        // null, is logged.
        if (error instanceof WrapRuntimeException) {
            printLog = !((WrapRuntimeException) error).isSkipLog();
        }
        if (printLog) {
            log.error("[File] File task download error, file={}, status={}({}), preStatus={}. ", fileInfo.getRecordId(), errorCode, ok, preStatus, error);
        }
    }

    @Override
    protected void onStart() {
        workerCreated = false;
        File file = new File(getFileInfo().getClientPath());
        // A missing file is created before the download starts. An existing file counts as already
        // complete only if the agent has a non-zero size equal to the file's length, skipping is
        // enabled, and the client validates it.
        if (!file.exists()) {
            FileUtils.makeSureFileExist(file.getAbsolutePath(), true);
        } else if (agent().getSize() > 0
                && agent().getSize() == file.length()
                && getFileInfo().isSkipIfExist()
                && client().validate()) {
            // 本地文件已经被下载完成，文件大小与meta一致
            this.settings.setSkipVerification(true);
            // Marking every block transferred makes onStop take its verification branch, where the
            // skip flag set just above avoids a second validate call; workerCreated stops
            // acquireWorkers from creating any workers.
            agent().markFinished();
            agent().markAllTransferred();
            workerCreated = true;
            return;
        }
        // This also runs right after a new file is created, so a zero-size download is done
        // without any worker moving data.
        if (agent().getSize() == 0) {
            agent().markFinished();
        }
    }

    @Override
    protected synchronized void onStop() {
        DownloadFileInfo fileInfo = getFileInfo();
        FileBlockAgent agent = agent();
        DownloadClient client = client();
        fileInfo.setFinishedTime(System.currentTimeMillis());
        try {
            // The status moves to VERIFYING only if it is still below PAUSED; only the caller that
            // makes that move runs validation, records the final status and deletes the progress
            // file.
            if (agent.allTransferred() && fileInfo.setStatusIfLessThen(FileTaskStatus.PAUSED, FileTaskStatus.VERIFYING)) {
                // 块下载完毕，之后进行校验
                boolean validate = settings.isSkipVerification() || client.validate();
                if (validate) {
                    // 校验通过
                    fileInfo.setStatus(FileTaskStatus.FINISHED);
                } else {
                    // 校验不通过，状态为脏
                    fileInfo.setStatus(FileTaskStatus.VERIFY_FAILED);
                }
                // The progress file is removed after both FINISHED and VERIFY_FAILED outcomes.
                deleteBlockProgress();
                if (fileInfo.getOnFinished() != null) {
                    fileInfo.getOnFinished().accept(new File(fileInfo.getClientPath()));
                }
            } else if (agent.allTransferred()) {
                if (fileInfo.getStatus() < FileTaskStatus.FINISHED) {
                    log.error("[File] File task finished and status change failed. File={}, Transferred={}/{}, Status={}",
                            fileInfo.getRecordId(), agent.getTransferred(), agent.getSize(), fileInfo.getStatus());
                    notifyBlockAgent(agent, false);
                }
                // 已经下载完毕，且状态已经更新过
                if (fileInfo.getOnFinished() != null) {
                    fileInfo.getOnFinished().accept(new File(fileInfo.getClientPath()));
                }
            } else {
                // Blocks remain, such as after a stop or an error, so the agent is notified
                // without finishing.
                notifyBlockAgent(agent, false);
            }
        } finally {
            // Runs on every path, even when validation or the callback throws.
            agent.markChecked();
        }
    }

    protected void deleteBlockProgress() {
        File infoFile = getFileInfo().getInfoFile();
        try {
            // If the file cannot be deleted now, it is scheduled for deletion at JVM exit; errors
            // are logged and never rethrown.
            if (infoFile.exists()) {
                if (!infoFile.delete()) {
                    infoFile.deleteOnExit();
                }
            }
        } catch (Exception err) {
            log.error("[Data] Clear File block agent info error at: " + infoFile, err);
        }
    }

    /**
     * Single-threaded mode: pulls blocks from the agent one at a time and writes each range
     * straight into the file, holding an exclusive lock for the whole run.
     */
    private static class LocalFileDownloader implements StoppableRunnable {
        private final DownloadFileInfo fileInfo;
        private final FileBlockAgent agent;
        private final DownloadClient client;
        private final boolean transferringValid;
        private int buffSize = StorageConstant.DEF_BUFFER_SIZE;
        private volatile boolean running = false;

        public LocalFileDownloader(DownloadFileInfo fileInfo,
                                   DownloadClient client,
                                   boolean transferringValid) {
            this.fileInfo = fileInfo;
            this.agent = fileInfo.getAgent();
            this.client = client;
            this.transferringValid = transferringValid;
        }

        public LocalFileDownloader withBuffSize(int buffSize) {
            this.buffSize = buffSize;
            return this;
        }

        @Override
        public void run() {
            // Returns at once if already marked running, so a second call on the same instance
            // does nothing.
            if (running) {
                return;
            }
            running = true;
            boolean exit = agent.finished();
            // tryLock gives null when another program holds an overlapping lock, which is reported
            // as FileDeniedException; try-with-resources releases the lock and closes the file in
            // reverse order.
            try (RandomAccessFile fs = new RandomAccessFile(fileInfo.getClientPath(), "rw");
                 FileChannel channel = fs.getChannel();
                 FileLock fileLock = channel.tryLock()) {
                if (fileLock == null) {
                    throw new FileDeniedException("file cannot be hold: " + fileInfo.getClientPath());
                }
                // One buffer is reused for every block and every retry.
                ByteBuffer buffer = ByteBuffer.allocate(buffSize);
                do {

                    if (exit) {
                        break;
                    }
                    Optional<FileBlockAgent.BlockPart> blockPart = agent.nextBlock();
                    if (blockPart.isPresent()) {
                        // 下载一个block
                        FileBlockAgent.BlockPart part = blockPart.get();
                        // The part is marked unconsumed for the attempt and marked consumed again
                        // in the Retry's finally; the Retry stops early, yielding null, once the
                        // agent reports finished.
                        part.markUnConsumed();
                        Retry.of(() -> {
                                    doDownload(part, channel, buffer);
                                })
                                .breakIf(agent::finished, null)
                                .withFinally(part::markConsumed)
                                .build()
                                .call();
                        if (log.isDebugEnabled()) {
                            log.debug("[Block] ({}) download block: {}, <-> speed={}/s", fileInfo.getRecordId(), part,
                                    FormatUtils.humanReadableSize(agent.getSpeed()));
                        }
                    } else {
                        // No more blocks to hand out, so this worker ends.
                        break;
                    }
                    // 下载完毕block直接退出
                    exit = agent.finished();
                } while (!exit && running);
            } catch (IOException e) {
                // IOException from opening or locking the file is rethrown unchecked as
                // WrapRuntimeException.
                throw new WrapRuntimeException(e);
            }
        }

        private void doDownload(FileBlockAgent.BlockPart part,
                                FileChannel channel,
                                ByteBuffer buffer) throws IOException {
            long start = part.getHead();
            if (transferringValid) {
                // 需要校验，重置指针和校验和，便于重传
                part.reset();
            }
            // the range is read from head + reads, so it is written there too, a retry included
            channel.position(start + part.getReads());
            // Clears bytes left over from a failed attempt so they are not written to the new
            // position.
            buffer.clear();
            ObjectContent content = client.getRange(part);
            try {
                ReadableByteChannel inChannel = Channels.newChannel(content.content());
                int b;
                while ((b = inChannel.read(buffer)) > -1) {
                    // 读取完成block前一直循环
                    part.prepare(b);
                    buffer.flip();
                    int size = channel.write(buffer);
                    part.consume(size);
                    if (buffer.hasRemaining()) {
                        buffer.compact();
                    } else {
                        buffer.clear();
                    }
                    // Stops at the end of the block even if the stream still has data, or as soon
                    // as stop has been called.
                    if (part.finished()) {
                        break;
                    }
                    if (!running) {
                        break;
                    }
                }
            } finally {
                // The CRC is recorded only for a fully transferred part: the server's value when
                // verifying and the content supplies one, -1 when not verifying or the content has
                // no CRC, and left unchanged when the CRC value is null.
                if (part.transferred()) {
                    if (transferringValid && content instanceof ObjectContent.Crc64Content) {
                        Long crc = ((ObjectContent.Crc64Content) content).getCrc();
                        if (crc != null) {
                            part.setCrc64(crc);
                        }
                    } else {
                        // 不校验，不进行Crc64循环校验
                        part.setCrc64(-1);
                    }
                }
                // The range stream is closed after every attempt, whether it succeeded or failed.
                content.close();
            }
        }

        @Override
        public void stop() {
            // Only clears the flag; run and doDownload see it after the current read or block.
            this.running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Producer in the parallel pipeline: each writeBuffer call fills one pooled buffer with one
     * block's range and puts it on the shared queue.
     */
    private static class BufferDownloader extends AbstractBufferedWriteWorker<FileBlockAgent.BlockPart> {
        private final FileBlockAgent agent;
        private final DownloadClient client;
        private final CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue;
        private FileBlockAgent.BlockPart currentBlock;
        private final CountDownLatch closeLatch;
        private final boolean transferringValid;
        private ObjectContent currentContent;

        public BufferDownloader(DownloadFileInfo fileInfo,
                                DownloadClient client,
                                CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue,
                                QueuedBufferChannel<FileBlockAgent.BlockPart> bufferChannel,
                                long timeout, boolean transferringValid) {
            this(fileInfo, client, new CountDownLatch(1), queue, bufferChannel, timeout, transferringValid);

        }

        public BufferDownloader(DownloadFileInfo fileInfo,
                                DownloadClient client,
                                CountDownLatch closeLatch,
                                CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue,
                                QueuedBufferChannel<FileBlockAgent.BlockPart> bufferChannel,
                                long timeout, boolean transferringValid) {
            super(bufferChannel, timeout);
            this.agent = fileInfo.getAgent();
            this.client = client;
            this.queue = queue;
            this.closeLatch = closeLatch;
            this.transferringValid = transferringValid;
        }

        @Override
        public void stop() {
            super.stop();
            // Copied to a local first because doWriteBuffer clears the field from another thread;
            // closing the content ends the read in progress.
            ObjectContent content = currentContent;
            if (content != null) {
                try {
                    content.close();
                } catch (IOException ignore) {
                }
            }
        }

        @Override
        protected void postStop(Exception e) {
            closeLatch.countDown();
            // Whichever downloader stops last closes the queue for the writer.
            if (closeLatch.getCount() < 1) {
                queue.close();
            }
            super.postStop(e);
        }

        @Override
        protected boolean writeBuffer(QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart> bufferItem) throws Exception {
            // Every path that queues nothing returns true; false is returned only after a buffer
            // has been put on the queue.
            boolean exit = agent.finished();
            if (exit) {
                currentBlock = null;
                return true;
            }
            // A new block is taken only when none is held or the held one is already prepared or
            // transferred; a finished block from nextBlock is ignored, and the check below then
            // sends a prepared leftover to the else branch.
            if ((currentBlock == null || currentBlock.prepared() || currentBlock.transferred())) {
                Optional<FileBlockAgent.BlockPart> blockPart = agent.nextBlock();
                if (blockPart.isPresent()) {
                    FileBlockAgent.BlockPart part = blockPart.get();
                    if (!part.finished()) {
                        currentBlock = part;
                    }
                }
            }
            if (currentBlock != null && !currentBlock.prepared() && !currentBlock.transferred()) {
                ByteBuffer buffer = bufferItem.buffer();
                int capacity = buffer.capacity();
                // A block smaller than the buffer caps the limit at its size: a 3 MiB last block
                // in a 4 MiB buffer sets the limit to 3 MiB, so the read stops at the block's end.
                // The cast is safe because the size is below the int capacity.
                if (capacity > currentBlock.size()) {
                    buffer.limit((int) currentBlock.size());
                }
                currentBlock.markUnConsumed();
                Integer r = Retry.of(() -> doWriteBuffer(buffer, currentBlock))
                        .breakIf(agent::finished, -2)
                        .withFinally(currentBlock::markConsumed)
                        .build()
                        .call();
                // -2 comes either from Retry when the agent finished or from doWriteBuffer when
                // stopped; the block is dropped and this worker ends.
                if (r == -2) {
                    // write buffer is terminated
                    currentBlock = null;
                    return true;
                }
                // Flip exposes the bytes just read to the writer, and tagging the item with its
                // block gives the writer the file offset and the queue the block index.
                buffer.flip();
                bufferItem.data(currentBlock);
                queue.put(bufferItem);
                if (log.isDebugEnabled()) {
                    log.debug("[Block] ({}) => download block buffer: {}, prepareSpeed={}/s",
                            agent.getInfo().getRecordId(), currentBlock,
                            FormatUtils.humanReadableSize(agent.getPrepareSpeed()));
                }
            } else {
                currentBlock = null;
                return true;
            }
            return false;
        }

        private int doWriteBuffer(ByteBuffer buffer, FileBlockAgent.BlockPart part) throws IOException {
            // With verification on, the part and buffer restart from empty so a retry refills the
            // block from its head; without it, a retry keeps the bytes already in the buffer.
            if (transferringValid) {
                // 需要校验，重置指针和校验和，便于重传
                part.reset();
                buffer.clear();
            }
            ObjectContent content = client.getRange(part);
            // Published so stop can close this stream from another thread.
            currentContent = content;
            try {
                ReadableByteChannel channel = Channels.newChannel(content.content());
                int b;
                // Reads until the buffer is full or the stream ends, returning -2 as soon as the
                // agent finishes or the worker stops between reads.
                while ((b = channel.read(buffer)) > -1) {
                    part.prepare(b);
                    // full filled
                    if (!buffer.hasRemaining()) {
                        break;
                    }
                    if (agent.finished() || !this.isRunning()) {
                        return -2;
                    }
                }
                // A stream that ended before the block was prepared or finished fails this attempt
                // by throwing; otherwise the last read count is returned, and only -2 means
                // anything to the caller.
                if (!part.prepared() && !part.finished()) {
                    throw new RuntimeException("unable to read all data at block: " + part);
                }
                return b;
            } finally {
                currentContent = null;
                if (part.prepared()) {
                    // CRC bookkeeping matches the single-thread path, but it is keyed on prepared
                    // because data here is read into memory before it is written to disk.
                    if (transferringValid && content instanceof ObjectContent.Crc64Content) {
                        Long crc = ((ObjectContent.Crc64Content) content).getCrc();
                        if (crc != null) {
                            part.setCrc64(crc);
                        }
                    } else {
                        // 不校验，不进行Crc64循环校验
                        part.setCrc64(-1);
                    }
                }
                content.close();
            }
        }
    }

    /**
     * Single consumer of the parallel pipeline: takes each filled buffer from the queue and writes
     * it into the file at the offset of its block.
     */
    private static class LocalFileWriter extends AbstractQueuedBufferReadWorker<FileBlockAgent.BlockPart> {
        private final DownloadFileInfo fileInfo;
        private final FileBlockAgent agent;
        private FileChannel channel;
        private FileLock fileLock;
        /**
         * Chunk size in bytes per write, so finished and running are rechecked between chunks of
         * one buffer.
         */
        private int writeSize = 8096;

        public LocalFileWriter(DownloadFileInfo fileInfo,
                               CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<FileBlockAgent.BlockPart>> queue,
                               long timeout) {
            super(queue, timeout);
            this.fileInfo = fileInfo;
            this.agent = fileInfo.getAgent();
        }

        public LocalFileWriter setWriteSize(int writeSize) {
            this.writeSize = writeSize;
            return this;
        }

        @Override
        protected void postStart() {
            // The file and its lock are opened once and reused while the channel stays open; a
            // lock held by another program raises FileDeniedException and an IOException is
            // rethrown unchecked.
            if (channel == null || !channel.isOpen()) {
                File file = new File(fileInfo.getClientPath());
                try {
                    channel = new RandomAccessFile(file, "rw").getChannel();
                    fileLock = channel.tryLock();
                    if (fileLock == null) {
                        throw new FileDeniedException("unable to hold file: " + file);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        protected void postStop(Exception e) {
            // The lock is released before the channel closes; errors from both are ignored so
            // super.postStop still runs.
            if (channel != null && channel.isOpen()) {
                try {
                    if (fileLock != null) {
                        fileLock.release();
                    }
                } catch (IOException ignore) {
                }
                try {
                    channel.close();
                } catch (IOException ignore) {
                }
            }
            super.postStop(e);
        }

        @Override
        protected boolean readBuffer(ByteBuffer buffer, FileBlockAgent.BlockPart data) throws Exception {
            long position = channel.position();
            // The target is the block head plus bytes already written, so a buffer resumed after a
            // partial write goes to the right spot; the channel seeks only when it is elsewhere,
            // such as after another block.
            long start = data.getHead() + data.getConsumed();
            if (position != start) {
                channel.position(start);
            }

            // The limit widens one chunk at a time: with 20000 bytes and a 8096-byte chunk, the
            // limits are 8096, 16192 and then 20000.
            int limit = buffer.limit();
            int startLimit = writeSize;
            // 不超过缓冲区中已有数据的范围
            if (startLimit > limit) {
                startLimit = limit;
            }
            if (startLimit > 0) {
                buffer.limit(startLimit);
            }
            while (buffer.hasRemaining() && !agent.finished()) {
                int size = channel.write(buffer);
                data.consume(size);
                // Stops once the whole buffer is exposed or the worker stopped; the write before
                // it may have been partial, in which case consumed records how far it got.
                if (startLimit >= limit || !this.isRunning()) {
                    break;
                }
                if (startLimit > 0) {
                    startLimit += writeSize;
                    if (startLimit > limit) {
                        startLimit = limit;
                    }
                    buffer.limit(startLimit);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("[Block] ({}) <= download block: {}, speed={}/s", fileInfo.getRecordId(), data,
                        FormatUtils.humanReadableSize(agent.getSpeed()));
            }
            // Always false, so the writer keeps taking items until the base worker ends it.
            return false;
        }
    }
}
