/*
 * Finds the platform packages in a product's repositories by scanning them with a fresh browser
 * session, and keeps the sorted result per product path. getPlatformList fills the cache on first
 * use. clear, which XDCUtils.clearCache calls, empties it so that the next call rescans and sees
 * packages added since.
 */
package org.eclipse.rtsc.xdctools.ui.properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;

import xdc.services.spec.BrowserSession;
import xdc.services.spec.Unit;

/**
 * The platform packages of each product, kept per product path until cleared.
 */
public class RTSCPropertiesCache {

    private static final RTSCPropertiesCache INSTANCE = new RTSCPropertiesCache();

    /**
     * The same list object is handed to every caller for a path, so callers share it with the
     * cache.
     */
    private final Map<IPath, List<String>> platformLists = new HashMap<IPath, List<String>>();

    public static RTSCPropertiesCache getInstance() {
        return INSTANCE;
    }

    /** The sorted platform packages of the product's repositories. */
    public synchronized List<String> getPlatformList(IPath productPath) throws IOException {
        List<String> list = platformLists.get(productPath);
        if (list == null) {
            // An IOException, such as for a product path that isn't a folder, propagates and
            // nothing is stored, so the next call tries again.
            list = findPlatforms(XDCUtils.getRtscPackageRepositories(productPath));
            platformLists.put(productPath, list);
        }
        return list;
    }

    public synchronized void clear() {
        platformLists.clear();
    }

    /**
     * The sorted packages of the repositories that hold a non-interface unit inheriting
     * xdc.platform.IPlatform. A package that can't be read is left out.
     */
    public static List<String> findPlatforms(List<IPath> repositories) {
        IPath root = RTSCPreferenceProvider.INSTANCE.getXDCToolLocation();
        // A new session each time, unlike the target lookups' shared ones, so files added since
        // the last scan are seen; with no XDCtools location, xdc.root isn't set from the
        // preference.
        BrowserSession session = XDCUtils.getBrowserSession(root == null ? null : root.toOSString(),
                XDCUtils.constructXDCPath(repositories));
        Set<String> platforms = new TreeSet<String>();
        for (String name : session.scanRepositories().keySet()) {
            try {
                for (Unit u : session.findPkg(name).getChildren()) {
                    // A package counts when any of its non-interface units lists
                    // xdc.platform.IPlatform among its inherits; the TreeSet adds it once and
                    // sorts, so "a.board" precedes "ti.platforms.evm6678".
                    if (!u.isInter() && u.getInherits().stream().anyMatch(b -> b.getQualName().equals("xdc.platform.IPlatform"))) {
                        platforms.add(name);
                    }
                }
            } catch (RuntimeException e) {
                // A package whose units can't be read, such as one that fails to parse, is logged
                // and skipped while the scan goes on.
                XDCLogger.getLogger().warning(e.getMessage());
            }
        }
        return new ArrayList<String>(platforms);
    }
}
