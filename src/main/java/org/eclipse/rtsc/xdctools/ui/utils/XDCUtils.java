/*
 * Reads product folders through RTSCProductDescriptor and XDC spec files through BrowserSession.
 * Target lookups (platforms, default platform, build profiles) open a session on the product's
 * repositories plus any extra ones, find the target module with Module, and read one config's
 * initial value through Reflect. Filtering platforms by device goes on to read each platform
 * module's CPU parameters. Sessions for target lookups are kept per search path in sessions, and
 * clearCache drops them together with RTSCPropertiesCache's platform lists, so changed files are
 * seen only after it runs.
 */
package org.eclipse.rtsc.xdctools.ui.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.rtsc.xdctools.ui.properties.RTSCPropertiesCache;
import org.eclipse.rtsc.xdctools.ui.reflect.Module;
import org.eclipse.rtsc.xdctools.ui.reflect.Reflect;

import xdc.services.global.Env;
import xdc.services.spec.BrowserSession;

/**
 * Reads installed RTSC products: their names, versions and package repositories, and the
 * platforms, default platform and build profiles of their targets.
 */
public class XDCUtils {

    /** A CPU of a platform: its data sheet's catalog and device, clock rate and cache settings. */
    public static class DeviceInfo {
        public String catalog;
        public String device;
        public String clock;
        /**
         * Cache settings keyed by config name, in the order the parameter structure gives them.
         */
        public Map<String, String> cacheMap;
    }

    /** The target lookups' sessions, per search path, until clearCache(). */
    private static final Map<String, BrowserSession> sessions = new HashMap<String, BrowserSession>();

    private static RTSCProductDescriptor getProduct(IPath productPath) throws IOException {
        // Rejects a missing path or a plain file, such as a package.xdc inside the product, before
        // any descriptor is built.
        if (!productPath.toFile().isDirectory()) {
            throw new IOException(productPath + " is not a folder");
        }
        return new RTSCProductDescriptor(productPath);
    }

    public static String getRtscProductName(IPath productPath) throws IOException {
        return getProduct(productPath).getName();
    }

    public static String getRtscProductVersion(IPath productPath) throws IOException {
        return getProduct(productPath).getVersion();
    }

    public static List<IPath> getRtscPackageRepositories(IPath productPath) throws IOException {
        // Each product has exactly one repository, its packages folder; the list is a fresh
        // ArrayList that callers may extend.
        return new ArrayList<IPath>(Collections.singletonList(getProduct(productPath).getLocation().append("packages")));
    }

    /** Whether the package is in one of the product's repositories or of packageRepositories. */
    public static boolean isPackageAvailable(String packageName, IPath productPath,
            List<IPath> packageRepositories) throws IOException {
        List<IPath> repositories = new ArrayList<IPath>();
        if (productPath != null) {
            repositories.addAll(getRtscPackageRepositories(productPath));
        }
        if (packageRepositories != null) {
            repositories.addAll(packageRepositories);
        }
        // Product repositories are tried before the extra ones; a package counts as present when
        // its folder holds a package.xdc, so "a.b" in repository R needs R/a/b/package.xdc, and
        // both arguments null gives false.
        for (IPath repository : repositories) {
            if (repository.append(packageName.replace('.', '/')).append("package.xdc").toFile().isFile()) {
                return true;
            }
        }
        return false;
    }

    /** The paths joined with ';', "" for null. */
    public static String constructXDCPath(List<IPath> list) {
        List<String> paths = new ArrayList<String>();
        if (list != null) {
            for (IPath p : list) {
                paths.add(p.toOSString());
            }
        }
        // The result also keys the sessions map, so the same repositories in another order get a
        // separate session; null or an empty list gives "".
        return String.join(";", paths);
    }

    /** The repositories of the newest version of each product on the discovery path, XDCtools aside. */
    public static List<IPath> constructLatestPathList() {
        Map<String, RTSCProductDescriptor> newest = new LinkedHashMap<String, RTSCProductDescriptor>();
        for (RTSCProductDescriptor d : RTSCPreferenceProvider.INSTANCE.getDiscoveredProducts()) {
            RTSCProductDescriptor old = newest.get(d.getName());
            // XDCtools is left out whatever its version; a later copy of a product replaces the
            // kept one only if its version compares strictly higher, and it takes the slot of the
            // first copy seen.
            if (!d.getName().equals("xdctools")
                    && (old == null || XDCToolDiscoveryManager.compareVersions(d.getVersion(), old.getVersion()) > 0)) {
                newest.put(d.getName(), d);
            }
        }
        List<IPath> list = new ArrayList<IPath>();
        for (RTSCProductDescriptor d : newest.values()) {
            list.add(d.getLocation().append("packages"));
        }
        return list;
    }

    /** A new session on the given XDCtools install and package path, seeing the files as they are now. */
    public static BrowserSession getBrowserSession(String xdcRoot, String xdcPath) {
        // System properties are only defaults here, so xdc.root and xdc.path set on this object
        // shadow them for this session without changing the JVM's; a null argument lets any system
        // value show through.
        Properties props = new Properties(System.getProperties());
        if (xdcRoot != null) {
            props.setProperty("xdc.root", xdcRoot);
        }
        if (xdcPath != null) {
            props.setProperty("xdc.path", xdcPath);
        }
        return new BrowserSession(new Env(props));
    }

    /** The session searching the product's repositories, then repos, then the highest XDCtools. */
    private static synchronized BrowserSession getTargetSession(IPath productPath, List<IPath> repos) {
        List<IPath> path = new ArrayList<IPath>();
        try {
            if (productPath != null) {
                path.addAll(getRtscPackageRepositories(productPath));
            }
        } catch (IOException e) {
            // A product path that isn't a folder is logged and contributes nothing, and the lookup
            // still runs on repos alone.
            XDCLogger.getLogger().warning(e.getMessage());
        }
        if (repos != null) {
            path.addAll(repos);
        }
        // A session is created only for a new path string and is reused after that, together with
        // the XDCtools location read at that moment; only clearCache makes later file or
        // preference changes visible.
        return sessions.computeIfAbsent(constructXDCPath(path), p -> {
            IPath root = RTSCPreferenceProvider.INSTANCE.getXDCToolLocation();
            return getBrowserSession(root == null ? null : root.toOSString(), p);
        });
    }

    /** The initial value of the target module's config, or null where the target isn't found. */
    private static Object getTargetConfig(BrowserSession session, String target, String name) {
        // A null or empty target, which RtscProductRegistry returns when no target fits, yields
        // null without building a Module.
        if (target == null || target.isEmpty()) {
            return null;
        }
        try {
            for (Object cfg : Reflect.getModuleConfigs(new Module(session, target))) {
                if (Reflect.getConfigName(cfg).equals(name)) {
                    return Reflect.getConfigInit(cfg);
                }
            }
        } catch (Exception e) {
            // A missing package or unit, or a parse error, is logged and answered as null, the
            // same as a config the module doesn't declare.
            XDCLogger.getLogger().warning(e.getMessage());
        }
        return null;
    }

    /**
     * The parameters of the platform's CPU: the instance parameters of a generic platform's
     * create call, or an IExeContext.Cpu's value; null where the platform has none.
     */
    public static Object getPlatformCpuParams(BrowserSession session, String platform) {
        try {
            // Platform "p" is read from module "p.Platform", and the first config whose type
            // signature matches decides.
            for (Object cfg : Reflect.getModuleConfigs(new Module(session, platform + ".Platform"))) {
                String type = Reflect.getConfigTypeSig(cfg);
                if (type.equals("ti.platforms.generic.Platform.Instance")) {
                    // Argument 0 of the create call is the instance name and argument 1 its
                    // parameter structure, as in the CPU = create("CPU", {...}) that
                    // PlatformWizard writes.
                    return Reflect.getCreateArgs(Reflect.getConfigInit(cfg))[1];
                }
                if (type.equals("xdc.platform.IExeContext.Cpu")) {
                    return Reflect.getConfigInit(cfg);
                }
            }
        } catch (Exception e) {
            XDCLogger.getLogger().warning(e.getMessage());
        }
        return null;
    }

    /**
     * The target's platforms. Where the "device" property is set, only those whose CPU is that
     * device; the other properties don't filter.
     */
    public static List<String> getRTSCPlatforms(IPath productPath, List<IPath> packageRepositories,
            Map<String, String> properties, IProgressMonitor monitor) {
        List<String> list = new ArrayList<String>();
        BrowserSession session = getTargetSession(productPath, packageRepositories);
        Object platforms = getTargetConfig(session, properties.get("target"), "platforms");
        // A missing target or platforms config gives an empty list before the monitor is started.
        if (platforms == null) {
            return list;
        }
        String device = properties.get("device");
        int n = Reflect.getArrayLength(platforms);
        if (monitor != null) {
            // The monitor gets one unit of work per listed platform.
            monitor.beginTask("Computing Platform List", n);
        }
        for (int i = 0; i < n; i++) {
            String platform = Reflect.getString(Reflect.getArrayElem(platforms, i));
            // Without a device, no platform module is opened; with one, a platform whose CPU
            // parameters, catalog name or device name are missing is left out.
            DeviceInfo info = device == null ? null : getExeContextParams(getPlatformCpuParams(session, platform));
            if (device == null || info != null && device.equals(info.device)) {
                list.add(platform);
            }
            if (monitor != null) {
                monitor.worked(1);
            }
        }
        if (monitor != null) {
            monitor.done();
        }
        return list;
    }

    /** The target's default platform, or null. */
    public static String getDefaultPlatform(IPath productPath, List<IPath> packageRepositories, String target) {
        return Reflect.getString(getTargetConfig(getTargetSession(productPath, packageRepositories), target, "platform"));
    }

    /** The names of the target's build profiles, in order. */
    public static List<String> getTargetBuildProfiles(IPath productPath, List<IPath> packageRepositories,
            String target) {
        Object profiles = getTargetConfig(getTargetSession(productPath, packageRepositories), target, "profiles");
        // The profiles config is a structure whose field names are the profile names, returned in
        // the structure's key order; anything else, including a missing target, gives an empty
        // list.
        return profiles instanceof Map ? new ArrayList<String>(((Map<String, ?>) profiles).keySet())
                : new ArrayList<String>();
    }

    public static List<String> getTargetBuildProfiles2(IPath productPath, List<IPath> packageRepositories,
            String target) {
        // Gives the same list as getTargetBuildProfiles through the same lookup.
        return getTargetBuildProfiles(productPath, packageRepositories, target);
    }

    /**
     * The device of a CPU's parameters: catalogName, deviceName, clockRate and the cache settings
     * (the entries whose name ends in "Mode"); null without a catalogName and deviceName.
     */
    public static DeviceInfo getExeContextParams(Object params) {
        Object catalog = Reflect.getProperty(params, "catalogName");
        Object device = Reflect.getProperty(params, "deviceName");
        // Null or non-structure params give null here, so the Map cast below is reached only with
        // a Map.
        if (catalog == null || device == null) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.catalog = Reflect.getString(catalog);
        info.device = Reflect.getString(device);
        info.clock = Reflect.getString(Reflect.getProperty(params, "clockRate"));
        info.cacheMap = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) params).entrySet()) {
            // Only keys ending in "Mode" are kept, so "l2Mode" is a cache setting while
            // "clockRate" and "catalogName" are not.
            if (e.getKey().toString().endsWith("Mode")) {
                info.cacheMap.put(e.getKey().toString(), Reflect.getString(e.getValue()));
            }
        }
        return info;
    }

    /** Forgets the target lookups' sessions and the cached platform lists. */
    public static synchronized void clearCache() {
        // Shares the class lock with getTargetSession, so a lookup can't add a session while the
        // caches are being cleared.
        sessions.clear();
        RTSCPropertiesCache.getInstance().clear();
    }
}
