package org.eclipse.rtsc.xdctools.ui.cdt;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rtsc.xdctools.ui.properties.RTSCPropertiesCache;
import org.eclipse.rtsc.xdctools.ui.registry.RtscProductRegistry;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;

/**
 * Thin layer over XDCUtils and RtscProductRegistry. Its only state is targetSearchMap, which every
 * call on the same instance shares.
 */
public class RTSCProductUtils implements IRTSCProductUtils {

    /**
     * Constraints of the most recent target search, plus the resolved "target". Null until the
     * first target search or property-based platform search.
     */
    private Map<String, String> targetSearchMap;

    public RTSCProductUtils() {
    }

    /**
     * This method is responsible for getting the name of the RTSC product, for the specified
     * install path.
     * 
     * @param rtscInstallPath
     *            The product installation path.
     * @return The expanded name of the RTSC product.
     * @throws IOException
     */

    public String getRTSCProductName(IPath rtscInstallPath) throws IOException {
        return XDCUtils.getRtscProductName(rtscInstallPath);
    }

    /**
     * This method is responsible for getting the version information of the RTSC product, for
     * the specified install path.
     * 
     * @param rtscInstallPath
     *            The product installation path.
     * @return The overall version information of the RTSC product.
     * @throws IOException
     */
    public String getRTSCProductVersion(IPath rtscInstallPath) throws IOException {
        return XDCUtils.getRtscProductVersion(rtscInstallPath);
    }

    /**
     * This method is responsible for getting the IPaths associated with the RTSC package
     * repositories.
     * 
     * @param productVersion
     *            the product version
     * 
     * @return the list of paths of the XDC package repositories
     * 
     * @throws IOException
     */
    public List<IPath> getRTSCPackageRepositories(final IPath productVersion) throws IOException {
        return XDCUtils.getRtscPackageRepositories(productVersion);
    }

    /**
     * This method will return whether or not the package with the specified name is available in
     * the specified install path.
     * 
     * @param packageName
     *            The name of the package.
     * @param rtscInstallPath
     *            The product installation path..
     * @param packageRepositories
     * 
     * @return A flag indicating whether or not the package is available.
     * 
     * @throws IOException
     */

    public boolean isPackageAvailable(String packageName, IPath rtscInstallPath,
            List<IPath> packageRepositories) throws IOException {
        return XDCUtils.isPackageAvailable(packageName, rtscInstallPath, packageRepositories);
    }

    /**
     * Returns a list of build profiles associated with the RTSC target given in the specified
     * properties.
     * 
     * @param productVersion
     *            The product version.
     * @param packageRepositories
     * @param properties
     *            properties holding the target name
     * @return A list of the configuration build profiles.
     */

    public List<String> getRTSCBuildProfiles(final IPath productVersion, List<IPath> packageRepositories,
            Map<String, String> properties) {
        // properties must be non-null. Only its "target" entry is read and other keys are ignored.
        return XDCUtils.getTargetBuildProfiles2(productVersion, packageRepositories, properties.get("target"));
    }

    /**
     * This method is responsible for getting the list of platforms associated with the RTSC
     * product at the specified install path.
     * 
     * @param rtscInstallPath
     * @param packageRepositories
     * 
     * @return list of available platforms
     * 
     * @throws IOException
     */

    public List<String> getRTSCPlatforms(final IPath rtscInstallPath, List<IPath> packageRepositories) throws IOException {

        // packageRepositories is not used here. The list comes from the cache keyed by the install
        // path alone.
        return RTSCPropertiesCache.getInstance().getPlatformList(rtscInstallPath);

    }

    /**
     * Platform search that reuses the last target search. Example: getRTSCTarget({deviceFamily=F,
     * elf=true}) resolves "T". A later call with {target=T} then searches with {target=T,
     * deviceFamily=F, elf=true}. properties must be non-null.
     */
    public List<String> getRTSCPlatforms(final IPath rtscInstallPath, List<IPath> packageRepositories, Map<String, String> properties,
            IProgressMonitor monitor) throws IOException {

        String newTargetName = properties.get("target");
        String previousTargetName = null;
        if(targetSearchMap != null) {
            previousTargetName = targetSearchMap.get("target");
        }
        // if the target name is specified and has not changed
        if(newTargetName != null && previousTargetName != null && newTargetName.equals(previousTargetName)) {
            // add any properties from the last search to the current properties
            for(String key : targetSearchMap.keySet()) {
                // Values the caller already supplied win. The merged entries are written into the
                // caller's own map.
                if(!properties.containsKey(key)) {
                    properties.put(key, targetSearchMap.get(key));
                }
            }
        } else {
            // save the current search properties
            targetSearchMap = new HashMap<String, String>();
            // A new or missing target discards the remembered search. With a null target the
            // memory stays empty, so the next call cannot merge anything.
            if(newTargetName != null) {
                targetSearchMap.put("target", newTargetName);
            }
        }

        // The caller's map, possibly enlarged above, is passed on as the search constraints.
        return XDCUtils.getRTSCPlatforms(rtscInstallPath, packageRepositories, properties, monitor);
    }

    /**
     * This method is responsible for getting the default platform associated with the RTSC target
     * given in the specified properties.
     * 
     * @param product_ver
     *            The product version.
     * @param packageRepositories
     * @param properties
     *            properties holding the target name
     * 
     * @return the default platform
     */

    public String getDefaultRTSCPlatform(final IPath product_ver, List<IPath> packageRepositories, Map<String, String> properties) {
        // Only the "target" entry of properties is read.
        return XDCUtils.getDefaultPlatform(product_ver, packageRepositories, properties.get("target"));
    }

    /**
     * This method is responsible for getting the name of the RTSC target indicated by the specified
     * configuration settings attribute. It attempts to resolve the correct RTSC target using the
     * specified product path, package paths and properties.
     * 
     * @param properties
     *            partial properties
     * 
     * @return The rtsc target
     */
    public String getRTSCTarget(final IPath productPath, List<IPath> packagePaths, Map<String, String> properties) {
        // Each target search replaces the previous memory entirely.
        targetSearchMap = new HashMap<String, String>();
        // Renamed to "device" before both the snapshot and the lookup, so neither sees
        // "deviceName". The rename happens in the caller's map.
        if (properties.containsKey("deviceName")) {
            String deviceName = properties.remove("deviceName");
            properties.put("device", deviceName);
        }
        // The snapshot holds the constraints as passed. Any "target" the caller supplied is
        // overwritten by the result below.
        targetSearchMap.putAll(properties);
        String targetName = RtscProductRegistry.getInstance().getRtscTarget(productPath, packagePaths, properties);
        // This is the value getRTSCPlatforms compares against. A null result means the next
        // platform search never merges these constraints.
        targetSearchMap.put("target", targetName);
        return targetName;
    }

    /**
     * This method is responsible for getting the name of the RTSC target indicated by the specified
     * partial configuration settings map.
     * 
     * @param properties partial properties
     * 
     * @return The best matching rtsc target
     */
    public String getRTSCTarget(Map<String, String> properties) {
        targetSearchMap = new HashMap<String, String>();
        if (properties.containsKey("deviceName")) {
            String deviceName = properties.remove("deviceName");
            properties.put("device", deviceName);
        }
        targetSearchMap.putAll(properties);
        // Same as above, but no product path or repositories are given to the registry.
        String targetName = RtscProductRegistry.getInstance().getRtscTarget(null, null, properties);
        targetSearchMap.put("target", targetName);
        return targetName;
    }
}
