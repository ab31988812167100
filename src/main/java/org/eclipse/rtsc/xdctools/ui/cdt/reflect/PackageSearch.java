/*
 * Walks a package's folder tree through an XDC spec BrowserSession to find modules that inherit a
 * given interface. findPackages recurses over sub-folders, deriving package names from folder
 * names. For each folder that holds a package.xdc, it reuses findModules through a new
 * PackageSearch on the same session.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.reflect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import xdc.services.spec.BrowserSession;
import xdc.services.spec.Pkg;
import xdc.services.spec.Unit;

/**
 * Searches a package, and the packages below it, for modules that inherit an interface.
 */
public class PackageSearch {

    private final BrowserSession session;
    private final String pkgName;

    public PackageSearch(BrowserSession session, String pkgName) {
        this.session = session;
        this.pkgName = pkgName;
    }

    /** The qualified names of the package's modules whose inherits chain names iface. */
    public List<String> findModules(String iface) {
        List<String> modules = new ArrayList<String>();
        Pkg pkg = session.findPkg(pkgName);
        // An unknown package yields an empty list rather than an error.
        if (pkg != null) {
            for (Unit u : pkg.getChildren()) {
                // Interface units are skipped. A module counts only when one entry of getInherits
                // has a qualified name exactly equal to iface.
                if (!u.isInter() && u.getInherits().stream().anyMatch(b -> b.getQualName().equals(iface))) {
                    modules.add(u.getQualName());
                }
            }
        }
        return modules;
    }

    /**
     * The package and its sub-packages, down to depth folders below it, that hold a module
     * inheriting iface.
     */
    public List<String> findPackages(String iface, int depth, IProgressMonitor monitor) {
        List<String> packages = new ArrayList<String>();
        Pkg pkg = session.findPkg(pkgName);
        if (pkg != null) {
            // The walk starts at the package's own base folder, so the package itself is checked
            // before its sub-folders.
            collect(pkgName, new File(pkg.getBaseDir()), iface, depth, monitor, packages);
        }
        return packages;
    }

    private void collect(String name, File dir, String iface, int depth, IProgressMonitor monitor,
            List<String> packages) {
        // A cancelled monitor stops the walk, and the packages found so far are still returned.
        if (monitor != null && monitor.isCanceled()) {
            return;
        }
        // Folders without a package.xdc are not checked themselves, but the walk still searches
        // below them.
        if (new File(dir, "package.xdc").isFile() && !new PackageSearch(session, name).findModules(iface).isEmpty()) {
            packages.add(name);
        }
        File[] subs = dir.listFiles(File::isDirectory);
        // Depth 0 checks this folder only. With depth 1 under package a.b, a sub-folder c is
        // checked as a.b.c. Sorting keeps the order of results stable.
        if (depth > 0 && subs != null) {
            Arrays.sort(subs);
            for (File sub : subs) {
                collect(name + "." + sub.getName(), sub, iface, depth - 1, monitor, packages);
            }
        }
    }
}
