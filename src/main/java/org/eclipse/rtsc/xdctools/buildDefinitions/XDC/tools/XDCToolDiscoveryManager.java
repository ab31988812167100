/*
 * Picks the XDCtools installs out of the discovered products by the name "xdctools" and compares
 * their dotted versions numerically. getXDCToolLocation in RTSCPreferenceProvider chains
 * getHighestAvailableVersion into getTool.
 */
package org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools;

import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;

/**
 * Finds the XDCtools installs (xdctools_* folders) on the discovery path.
 */
public class XDCToolDiscoveryManager {

    private static final String XDCTOOLS = "xdctools";

    /** The highest XDCtools version found, or null if there is none. */
    public static String getHighestAvailableVersion() {
        String highest = null;
        for (RTSCProductDescriptor d : RTSCPreferenceProvider.INSTANCE.getDiscoveredProducts()) {
            // Discovered products always carry a version, so compareVersions never gets null here.
            // Of equal versions, the first found is kept.
            if (XDCTOOLS.equals(d.getName())
                    && (highest == null || compareVersions(d.getVersion(), highest) > 0)) {
                highest = d.getVersion();
            }
        }
        return highest;
    }

    /** The XDCtools of the given version, or null. */
    public static RTSCProductDescriptor getTool(String version) {
        for (RTSCProductDescriptor d : RTSCPreferenceProvider.INSTANCE.getDiscoveredProducts()) {
            // This is an exact string match: "3.25" does not find "3.25.0", and a null version
            // finds nothing.
            if (XDCTOOLS.equals(d.getName()) && d.getVersion().equals(version)) {
                return d;
            }
        }
        return null;
    }

    /** Compares two dotted versions part by part as numbers: 3.9 is lower than 3.25. */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as 0, so "3.25" equals "3.25.0". A non-numeric part makes
            // parseLong throw NumberFormatException.
            int c = Long.compare(i < pa.length ? Long.parseLong(pa[i]) : 0, i < pb.length ? Long.parseLong(pb[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
