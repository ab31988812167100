/*
 * Turns two system properties into path lists and into product descriptors built on those paths.
 * getPaths reads a property afresh on every call, so a changed property takes effect at the next
 * query. getDiscoveredProducts feeds XDCToolDiscoveryManager, which getXDCToolLocation uses to
 * find the highest XDCtools.
 */
package org.eclipse.rtsc.xdctools.managedbuild.ui.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;

/**
 * The RTSC settings, read from Java system properties: rtsc.discovery.path (the folders where
 * XDCtools and products are installed) and rtsc.products (the install folders of the products
 * chosen), each separated by File.pathSeparator and both optional.
 */
public class RTSCPreferenceProvider {

    /**
     * This is the only instance, since the constructor is private.
     */
    public static final RTSCPreferenceProvider INSTANCE = new RTSCPreferenceProvider();

    public static final String DISCOVERY_PATH = "rtsc.discovery.path";
    public static final String PRODUCTS = "rtsc.products";

    private RTSCPreferenceProvider() {
    }

    private static List<IPath> getPaths(String property) {
        List<IPath> paths = new ArrayList<IPath>();
        // An unset property reads as "", whose one empty part is skipped, so the list is then
        // empty. Entries are trimmed, and relative ones resolve against the working directory.
        for (String s : System.getProperty(property, "").split(File.pathSeparator)) {
            if (!s.trim().isEmpty()) {
                paths.add(new Path(new File(s.trim()).getAbsolutePath()));
            }
        }
        return paths;
    }

    /** The products chosen. */
    public List<RTSCProductDescriptor> getProducts() {
        List<RTSCProductDescriptor> products = new ArrayList<RTSCProductDescriptor>();
        for (IPath p : getPaths(PRODUCTS)) {
            products.add(new RTSCProductDescriptor(p));
        }
        return products;
    }

    /** Every versioned folder found in the folders of the discovery path. */
    public List<RTSCProductDescriptor> getDiscoveredProducts() {
        List<RTSCProductDescriptor> products = new ArrayList<RTSCProductDescriptor>();
        for (IPath dir : getPaths(DISCOVERY_PATH)) {
            // Only direct sub-folders are examined. listFiles gives null for a missing or
            // unreadable folder, which is treated here as having no children.
            File[] children = dir.toFile().listFiles(File::isDirectory);
            for (File f : children == null ? new File[0] : children) {
                RTSCProductDescriptor d = new RTSCProductDescriptor(new Path(f.getAbsolutePath()));
                // Folders with no all-digit part, such as "docs", are left out, so every product
                // returned has a version.
                if (d.getVersion() != null) {
                    products.add(d);
                }
            }
        }
        return products;
    }

    /** The package repositories of the chosen products, in order. */
    public List<IPath> getXDCPath() {
        List<IPath> repositories = new ArrayList<IPath>();
        for (RTSCProductDescriptor d : getProducts()) {
            // Each chosen product contributes its "packages" folder in the property's order: with
            // rtsc.products set to a_1 and b_2, the list is a_1/packages, then b_2/packages.
            repositories.add(d.getLocation().append("packages"));
        }
        return repositories;
    }

    /** The location of the highest XDCtools found, or null. */
    public IPath getXDCToolLocation() {
        // With no XDCtools found the version is null, getTool matches nothing, and the result is
        // null.
        RTSCProductDescriptor d = XDCToolDiscoveryManager.getTool(XDCToolDiscoveryManager.getHighestAvailableVersion());
        return d == null ? null : d.getLocation();
    }
}
