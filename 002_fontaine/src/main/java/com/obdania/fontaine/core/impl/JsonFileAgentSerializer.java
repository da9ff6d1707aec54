/*
 * Saves and restores a file block agent's transfer progress as JSON through Jackson, using
 * FileBlockAgentEntity as the stored form. Reading fills a caller-supplied blank agent through the
 * entity, and passes the withSpeed flag set at construction on to toAgent. Writing stores the
 * in-progress block list together with size, speeds and transferred count.
 */
package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.core.BlockPartEntity;
import com.obdania.fontaine.core.FileAgentSerializer;
import com.obdania.fontaine.core.FileBlockAgent;
import com.obdania.fontaine.core.FileBlockAgentEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFileAgentSerializer implements FileAgentSerializer {

    private static final Logger log = LoggerFactory.getLogger(JsonFileAgentSerializer.class);

    private final ObjectMapper mapper;
    private final boolean      withSpeed;

    public JsonFileAgentSerializer(ObjectMapper mapper) {
        this(mapper, false);
    }

    public JsonFileAgentSerializer(ObjectMapper mapper, boolean withSpeed) {
        this.mapper = mapper;
        this.withSpeed = withSpeed;
    }

    @Override
    public Optional<FileBlockAgent> read(FileBlockAgent blank, File file) {
        if (file.exists()) {
            FileBlockAgentEntity entity = null;
            try {
                entity = mapper.readValue(file, FileBlockAgentEntity.class);
            } catch (IOException e) {
                // An unreadable or malformed file is only logged, so the caller gets an empty
                // result just as when the file is absent.
                log.warn("Unable to read file block progress info: ({}){}", e.getClass().getSimpleName(), e.getMessage());
            }
            if (entity != null) {
                return entity.toAgent(blank, withSpeed);
            }
        }
        return Optional.empty();
    }

    @Override
    public void write(FileBlockAgent agent, File file) {
        // Copies the consuming collection so the entity holds a snapshot. With nothing in progress
        // no file is written, and any earlier file stays as it was.
        List<BlockPartEntity> consuming = new ArrayList<>(agent.getConsuming());
        if (!consuming.isEmpty()) {
            FileBlockAgentEntity entity = new FileBlockAgentEntity();
            entity.setList(consuming)
                    .setSize(agent.getSize())
                    .setAvgSpeed(agent.getAvgSpeed())
                    .setSpeed(agent.getSpeed())
                    .setTransferred(agent.getTransferred());
            try {
                mapper.writeValue(file, entity);
            } catch (IOException e) {
                log.warn("Unable to write file block progress info: ({}){}", e.getClass().getSimpleName(), e.getMessage());
            } finally {
                consuming.clear();
            }
        }
    }
}
