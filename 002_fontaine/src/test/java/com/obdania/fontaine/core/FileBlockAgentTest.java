/*
 * Tests FileBlockAgent objects made by a FileBlockManager with JSON agent files: how a size is
 * split into blocks, how transferred bytes are counted when blocks finish out of order, progress
 * after an agent is replaced on a watched task, resuming from a written agent file, and combining
 * the CRC64 of finished blocks. The shared settings use a 10-byte block size, so sizes of 30 or 35
 * bytes give three or four blocks.
 */
package com.obdania.fontaine.core;

import com.aliyun.oss.common.utils.CRC64;
import com.obdania.fontaine.core.impl.JsonFileAgentSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FileBlockAgentTest {

    private final FileTaskSettings settings = new FileTaskSettings().setBlockSize(10).setBlockSizeFactor(1).setMaxBlockCount(100);

    private FileBlockManager manager() {
        FileBlockManager manager = new FileBlockManager(new JsonFileAgentSerializer(new ObjectMapper()));
        manager.setBlockCreatorFactory(new FileBlockManager.DefaultBlockCreatorFactory());
        return manager;
    }

    /**
     * Pulls blocks until nextBlock returns empty, so the list holds every block the agent hands
     * out.
     */
    private static List<FileBlockAgent.BlockPart> takeAll(FileBlockAgent agent) {
        List<FileBlockAgent.BlockPart> parts = new ArrayList<>();
        for (Optional<FileBlockAgent.BlockPart> p; (p = agent.nextBlock()).isPresent(); ) {
            parts.add(p.get());
        }
        return parts;
    }

    @Test
    void partitionsFileIntoEvenBlocksCoveringEveryByte() {
        // 35 bytes over blocks of at least 10 -> 4 blocks of ceil(35 / 4) = 9 bytes, the last one shorter
        List<FileBlockAgent.BlockPart> parts = takeAll(manager().create(settings, 35));
        assertEquals(List.of("1:0-8", "2:9-17", "3:18-26", "4:27-34"),
                parts.stream().map(p -> p.getIndex() + ":" + p.getHead() + "-" + p.getTail()).toList());
    }

    @Test
    void blocksFinishedOutOfOrderWithoutCrcAllCount() {
        FileBlockAgent agent = manager().create(settings, 30);
        agent.markSkipCrc(); // as for S3/MinIO
        List<FileBlockAgent.BlockPart> parts = takeAll(agent);
        parts.get(2).consume(10);
        parts.get(1).consume(10);
        agent.nextBlock(); // a worker asks for more while the first block still runs
        parts.get(0).consume(10);
        agent.syncTransferred();
        assertEquals(30, agent.getTransferred());
    }

    @Test
    void recordRestartedWithNewAgentIsSyncedByTheWatcher() throws Exception {
        FileBlockManager manager = manager();
        FileTaskInfo info = new FileTaskInfo().setFileId(1L);
        FileBlockAgent stopped = manager.create(settings, 30);
        info.setAgent(stopped);
        manager.watch(stopped);
        stopped.markStop();
        FileBlockAgent restarted = manager.create(settings, 30);
        info.setAgent(restarted); // as a restore after logout and login does
        manager.watch(restarted);
        takeAll(restarted).forEach(p -> p.consume(10));
        for (int i = 0; i < 30 && restarted.getTransferred() < 30; i++) {
            Thread.sleep(100);
        }
        assertEquals(30, restarted.getTransferred());
    }

    @Test
    void resumedAgentSkipsConsumedBlocks(@TempDir Path dir) {
        FileBlockManager manager = manager();
        FileBlockAgent agent = manager.create(settings, 35);
        List<FileBlockAgent.BlockPart> parts = takeAll(agent);
        parts.get(0).consume(9);
        parts.get(1).consume(9);
        parts.get(2).consume(4);
        File file = dir.resolve("f.download").toFile();
        manager.writeAgent(agent, file);

        FileBlockAgent resumed = manager.readAgent(file).orElseThrow();
        manager.agentWritable(resumed, settings, 35);
        resumed.reset(); // as a task start does
        assertEquals(22, resumed.getTransferred());
        List<FileBlockAgent.BlockPart> rest = takeAll(resumed);
        assertEquals(List.of(3, 4), rest.stream().map(BlockPartEntity::getIndex).toList());
        assertEquals(4, rest.get(0).getConsumed());
        assertFalse(resumed.allTransferred());
    }

    @Test
    void blocksKeptWithEtagsAreNotCombinedTwice() {
        byte[] data = new byte[30];
        new java.util.Random(7).nextBytes(data);
        FileBlockAgent agent = manager().create(settings, 30);
        List<FileBlockAgent.BlockPart> parts = takeAll(agent);
        for (FileBlockAgent.BlockPart part : parts) {
            part.setEtag("etag-" + part.getIndex()).setCrc64(crc(data, (int) part.getHead(), 10));
        }
        parts.get(0).consume(10);
        parts.get(1).consume(10);
        agent.nextBlock();
        agent.nextBlock(); // again, while both done blocks stay in the list for their etags
        assertEquals(crc(data, 0, 20), parts.get(1).getCrc64());
    }

    /**
     * CRC64 from the OSS SDK over a byte range of the test data.
     */
    private static long crc(byte[] data, int offset, int length) {
        CRC64 crc = new CRC64();
        crc.update(data, offset, length);
        return crc.getValue();
    }
}
