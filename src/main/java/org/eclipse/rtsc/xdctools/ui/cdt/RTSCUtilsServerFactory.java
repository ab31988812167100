package org.eclipse.rtsc.xdctools.ui.cdt;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;

public class RTSCUtilsServerFactory implements IExecutableExtensionFactory {

    public Object create() throws CoreException {
        // Use the most advanced version of the server the product supports. Try version 3 first,
        // then version 2, then version 1 if necessary.
        try {
            // If the platform lacks a newer server interface, loading that class throws
            // NoClassDefFoundError. Each level falls back to the next older server; other errors
            // propagate.
            return new RTSCUtilsServer3();
        } catch (NoClassDefFoundError e) {
            try {
                return new RTSCUtilsServer2();
            } catch (NoClassDefFoundError f) {
                return new RTSCUtilsServer();
            }
        }
    }
}
