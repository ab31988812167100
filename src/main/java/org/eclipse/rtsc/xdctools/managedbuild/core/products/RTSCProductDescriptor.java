/*
 * Splits an install folder's last path segment at underscores into a name and a dotted version,
 * and keeps the folder's path.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import java.util.Arrays;

import org.eclipse.core.runtime.IPath;

/**
 * An installed RTSC product. Its name and version come from its folder's name: bios_6_35_01_29
 * gives the name "bios" and the version "6.35.01.29". The version is null where the name holds
 * no numeric part.
 */
public class RTSCProductDescriptor {

    private final IPath location;
    private final String name;
    private final String version;

    public RTSCProductDescriptor(IPath location) {
        this.location = location;
        String[] parts = location.lastSegment().split("_");
        int i = 0;
        // The first all-digit part starts the version, and every later part goes into it, digits
        // or not.
        while (i < parts.length && !parts[i].matches("\\d+")) {
            i++;
        }
        // A folder that starts with a number gets an empty name: "3_1" gives "" and "3.1". A
        // folder such as "tools" gives "tools" and a null version.
        name = String.join("_", Arrays.copyOfRange(parts, 0, i));
        version = i < parts.length ? String.join(".", Arrays.copyOfRange(parts, i, parts.length)) : null;
    }

    public IPath getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
