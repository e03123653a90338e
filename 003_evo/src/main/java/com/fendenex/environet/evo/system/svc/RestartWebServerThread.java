/*
 * Restarts a Windows web server service by running its executable with "-k stop" and then "-k
 * start" against a named service. It then confirms success by searching the task list for the
 * executable's image name. The package-visible entry point calls both private helpers in that
 * order. Every failure reaches the caller as a RuntimeException, not as a return value.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.logging.EvoLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Restarts the httpd web server service and checks that it is running again.
 */
public class RestartWebServerThread {


    private static final String SERVICE_NAME = "EnvironetWeb";
    private static final String WEB_SERVER_EXE_FILE_NAME = "httpd.exe";
    /**
     * Relative to the process working directory, so the launch depends on where the application
     * was started from.
     */
    private static final String WEB_SERVER_EXE_PATH = "../../web/bin/" + WEB_SERVER_EXE_FILE_NAME;


    /**
     * Stop and start run back to back, and each must exit with code 0. The running check comes
     * only after start returns, and a negative result aborts before the success log.
     */
    void restartWebServer() {
        executeWebServerCommand("stop");
        executeWebServerCommand("start");

        if (!isWebServerRunning()) {
            throw new RuntimeException("Web server failed to start.");
        }

        EvoLogger.info("Web server restart succeeded.");
    }

    private void executeWebServerCommand(String command) {
        try {
            ProcessBuilder pb = new ProcessBuilder(WEB_SERVER_EXE_PATH,
                    "-k", command,
                    "-n", SERVICE_NAME);
            Process proc = pb.start();
            int exitCode = proc.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("Web server " + command + " failed with exit code: " + exitCode);
            }
        } catch (Exception e) {
            // This also catches the exit-code exception thrown just above, so every failure
            // reaches the caller wrapped with the command name and the original cause.
            throw new RuntimeException("Failed to execute web server command: " + command, e);
        }
    }

    private boolean isWebServerRunning() {
        String system32Path = System.getenv("windir") + "\\system32\\";
        String cmdExePath = system32Path + "cmd.exe";
        boolean isRunning = false;

        try {
            ProcessBuilder pb = new ProcessBuilder(cmdExePath, "/C", "tasklist", "/FI",
                    "\"IMAGENAME eq " + WEB_SERVER_EXE_FILE_NAME + "\"", "2>NUL");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            String processOutput;
            // The output is read to its end before waitFor, so the child cannot stall on a full
            // output pipe while this thread waits for it to exit.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                processOutput = IOUtils.toString(reader);
            }
            if (processOutput.contains(WEB_SERVER_EXE_FILE_NAME)) {
                isRunning = true;
            }
            int exitCode = proc.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("Tasklist command failed with exit code: " + exitCode);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to determine if web server is running.", e);
        }

        return isRunning;
    }
}
