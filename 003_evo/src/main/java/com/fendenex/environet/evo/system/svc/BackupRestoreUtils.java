/*
 * Holds the folder and dump-file names shared by backup and restore code, plus a helper that turns
 * a failed external process into an exception.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.logging.EvoLogger;

import java.io.BufferedInputStream;
import java.io.IOException;

public class BackupRestoreUtils {
    static final String FILE_STORE = "filestore";
    static final String DUMP_FILE_NAME = "dump.sql";

    /**
     * Reads the process's stderr byte by byte, casting each byte to a char. It always ends by
     * throwing. A read failure is only logged, and the exception carries whatever text was read
     * before it.
     */
    public static void throwProcessException(String outerMessage, Process process) throws RuntimeException {
        StringBuilder output = new StringBuilder();
        try (BufferedInputStream stdError = new BufferedInputStream(process.getErrorStream())) {
            int value;
            while ((value = stdError.read()) != -1) {
                output.append((char) value);
            }
        } catch (IOException e) {
            EvoLogger.warning("Error logging process output error message", e);
        }
        throw new RuntimeException(outerMessage, new Exception(output.toString()));
    }
}
