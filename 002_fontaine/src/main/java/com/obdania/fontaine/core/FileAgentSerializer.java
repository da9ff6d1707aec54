/*
 * Writes a FileBlockAgent to a File and reads one back, given an existing agent, as an Optional
 * that may be empty.
 */
package com.obdania.fontaine.core;

import java.io.File;
import java.util.Optional;

/**
 * the agent serializer
 *
 */
public interface FileAgentSerializer {

    Optional<FileBlockAgent> read(FileBlockAgent origin, File file);

    void write(FileBlockAgent agent, File file);

}
