/*
 * Gives the plug-in one shared java.util.logging logger, which the other classes use for warnings
 * and for exceptions logged at SEVERE.
 */
package org.eclipse.rtsc.xdctools.ui.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's log.
 */
public class XDCLogger {

    private static final Logger LOGGER = Logger.getLogger("org.eclipse.rtsc.xdctools.ui.cdt");

    public static Logger getLogger() {
        return LOGGER;
    }

    /** Logs the exception at SEVERE with its stack trace. */
    public static void LogException(Throwable e) {
        // The exception's message, which may be null, becomes the record's message.
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
}
