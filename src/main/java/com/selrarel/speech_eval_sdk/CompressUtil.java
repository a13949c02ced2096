/*
 * Unpacks tar archives into a destination folder, either a plain tar from any stream or a
 * gzip-compressed tar from a file. Both entry points wrap their input in a TarArchiveInputStream
 * and pass it to extract, which walks the entries in order and writes each one under destDir. The
 * try-with-resources closes the whole stream chain when extraction ends or throws.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Extracts model archives into a folder, keeping the paths stored in the archive.
 */
public class CompressUtil {
    /** Extracts an uncompressed tar stream; the stream is closed. */
    public static void decompressTar(InputStream in, String destDir) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            extract(tar, destDir);
        }
    }

    /** Extracts a .tar.gz file. */
    public static void extractTarGz(String archivePath, String destDir) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(archivePath))))) {
            extract(tar, destDir);
        }
    }

    /**
     * A directory entry is created together with any missing parents. For a file, its parent
     * folder is made first, because an archive need not list a folder before its files. An
     * existing file is overwritten.
     */
    private static void extract(TarArchiveInputStream tar, String destDir) throws IOException {
        Path dest = Paths.get(destDir);
        TarArchiveEntry entry;
        while ((entry = tar.getNextEntry()) != null) {
            // resolveIn throws for entries that would land outside destDir.
            Path target = entry.resolveIn(dest);
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                // Files.copy reads from the tar stream only up to the end of the current entry, so
                // the next getNextEntry starts at the following entry.
                Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
