/*
 * Holds a snapshot of an agent's size, progress, speeds and block list, and can load the blocks
 * and optionally the speeds back into an agent.
 */
package com.obdania.fontaine.core;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileBlockAgentEntity {
    private long size;
    private long transferred;
    private long speed;
    private long avgSpeed;
    private List<BlockPartEntity> list;

    public Optional<FileBlockAgent> toAgent(FileBlockAgent agent, boolean withSpeed) {
        // A null or empty list returns empty and leaves the agent untouched, so addInitialRange
        // never reads the first entry of an empty list.
        if (this.getList() == null || this.getList().isEmpty()) {
            return Optional.empty();
        }
        agent.addInitialRange(this.getList());
        // Only the speeds are applied from the snapshot; addInitialRange recomputes transferred
        // itself.
        if (withSpeed) {
            agent.speedSet(this.getSpeed(), this.getAvgSpeed());
        }
        return Optional.of(agent);
    }

}
