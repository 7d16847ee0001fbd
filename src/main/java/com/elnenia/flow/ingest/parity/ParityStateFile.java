/*
 * Persists orchestrator state as a single JSON document at a fixed path. load returns null when no
 * regular file exists there. save writes the whole document to a temporary file beside the target
 * and moves it over the target, so where the move is atomic a reader never sees a half-written
 * file.
 */
package com.elnenia.flow.ingest.parity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * File-backed {@link ParityOrchestrator.StateStore}; one small JSON document, written through a
 * temporary file in the same directory and a move, atomic where the file system supports it.
 */
public final class ParityStateFile implements ParityOrchestrator.StateStore {

    private final Path path;

    public ParityStateFile(Path path) {
        this.path = path;
    }

    @Override
    public JSONObject load() throws IOException {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    @Override
    public void save(JSONObject state) throws IOException {
        Path dir = path.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temporary file is created in the target's own directory so the move stays within one
        // file system.
        Path tmp = Files.createTempFile(dir, path.getFileName().toString(), ".tmp");
        try {
            Files.write(tmp, state.toString().getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move when the file system refuses an atomic one.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move there is nothing left to delete; after a failed write or
            // move this removes the leftover temporary file.
            Files.deleteIfExists(tmp);
        }
    }
}
