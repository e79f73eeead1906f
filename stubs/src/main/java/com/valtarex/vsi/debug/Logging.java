/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. The backend's own
 * log: the "com.valtarex.vsi" java.util.logging logger, written to a file while started. The state
 * is shared by all instances (the add-on stops the log through a new instance). A relative file
 * name is taken in java.io.tmpdir.
 */
package com.valtarex.vsi.debug;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Logging {

    public static final Logger LOG = Logger.getLogger("com.valtarex.vsi");

    private static String s_outFile = "vsi.log";
    private static FileHandler s_handler;

    public void setLoggingOutFile(String fileName) {
        synchronized (Logging.class) {
            s_outFile = fileName;
        }
    }

    public void start() {
        synchronized (Logging.class) {
            if (s_handler != null) {
                return;
            }
            File file = new File(s_outFile);
            if (!file.isAbsolute()) {
                file = new File(System.getProperty("java.io.tmpdir"), s_outFile);
            }
            try {
                s_handler = new FileHandler(file.getPath(), true);
                s_handler.setFormatter(new SimpleFormatter());
                LOG.addHandler(s_handler);
            } catch (IOException e) {
                LOG.warning("cannot open the log file " + file + ": " + e);
            }
        }
    }

    public void stop() {
        synchronized (Logging.class) {
            if (s_handler != null) {
                LOG.removeHandler(s_handler);
                s_handler.close();
                s_handler = null;
            }
        }
    }
}
