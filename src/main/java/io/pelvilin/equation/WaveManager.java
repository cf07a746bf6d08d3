/*
 * Starts the program. The storage singleton is obtained before anything else. The first argument
 * then chooses where the backup comes from, and a file import that reports failure ends the
 * process with status 1.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.data.SqliteStorageBean;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The program's start. It opens the database (creating or bringing it up to date), then imports
 * the backup named by the first argument: a file of delimited frames, or with "-" a stream of
 * length-prefixed blocks on standard input.
 */
public class WaveManager {

    public static void main(String[] args) throws IOException {
        SqliteStorageBean.getInstance();
        WaveManager wave = new WaveManager();
        // With no arguments the run stops after the database step and imports nothing.
        if (args.length == 0) {
            return;
        }
        if (args[0].equals("-")) {
            // The stream import's result is not checked, so only a failed file import gives a
            // nonzero exit.
            BackupImporter.importBackupFromInputStream(wave, System.in);
        } else if (!BackupImporter.importBackup(wave, Path.of(args[0]))) {
            System.exit(1);
        }
    }
}
