package org.eclipse.rtsc.xdctools.ui.cdt;

import com.ti.common.core.ICommonTypes;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCApplicationTemplateInfo;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCConfigurationTemplateInfo;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCUtilsServer2;
import org.eclipse.rtsc.xdctools.ui.properties.RTSCPropertiesCache;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;

/**
 * Version 2 of the server. Compared with version 1 it lower-cases endianness, routes the
 * target-based platform search through prodUtils, and adds reset(). As in version 1, init() must
 * run before getRtscTarget or getRTSCPlatforms with a target, because prodUtils is null until
 * then.
 */
public class RTSCUtilsServer2 implements IRTSCUtilsServer2 {

    /**
     * Created in init() and kept across reset(). Holds the remembered target search.
     */
    protected RTSCProductUtils prodUtils;

    /**
     * Default constructor for the RTSCUtilsServer2 class.
     * 
     */

    public RTSCUtilsServer2() {
        // NOOP
    }

    /**
     * Returns the name of the default RTSC platform for the specified RTSC
     * target.
     * 
     * @param productVersion
     *            The specific product version.
     * @param target
     *            The RTSC target whose default platform is being retrieved.
     * @param packageRepositories
     * 
     * @return The name of the default platform.
     */
    public String getDefaultRTSCPlatform(final IPath productVersion, List<IPath> packageRepositories,
            final String target) {

        return XDCUtils.getDefaultPlatform(productVersion, packageRepositories, target);
    }

    /**
     * Returns the build profiles of the specified RTSC target.
     * 
     * @param productVersion
     *            The specific product version.
     * @param packageRepositories
     * @param target
     *            The RTSC target.
     * 
     * @return The build profiles of the target.
     */

    public List<String> getRTSCBuildProfiles(final IPath productVersion, List<IPath> packageRepositories,
            final String target) {
        return XDCUtils.getTargetBuildProfiles(productVersion, packageRepositories, target);
    }

    /**
     * Returns the currently installed RTSC package repositories.
     * 
     * 
     * @return The currently installed RTSC package repositories.
     * 
     * @throws IOException
     */
    
    public List<IPath> getRTSCPackageRepositories(final IPath productVersion) throws IOException {
        return XDCUtils.getRtscPackageRepositories(productVersion);
    }

    /**
     * This method is responsible for getting the list of platforms associated
     * with the RTSC product of the specified product version.
     * 
     * @param productVersion
     *            The specific product version.
     * @param packageRepositories
     * 
     * @return list of available platforms
     */
    
    public List<String> getRTSCPlatforms(final IPath productVersion, List<IPath> packageRepositories)
            throws IOException {
        // packageRepositories is not used. The platform list is cached per product path.
        return RTSCPropertiesCache.getInstance().getPlatformList(productVersion);
    }

    /**
     * The RTSC utility method responsible for getting the name of the RTSC
     * product for the specified product version.
     * 
     * @param productVersion
     *            The specific product version.
     * @return The name of the RTSC product.
     */
    
    public String getRTSCProductName(IPath productVersion) throws IOException {
        return XDCUtils.getRtscProductName(productVersion);
    }

    /**
     * The RTSC utility method responsible for getting the RTSC product version
     * for the specified product version.
     * 
     * @param productVersion
     *            The specific product version.
     * @return The version number of the RTSC product.
     * 
     * @throws IOException
     */
    public String getRTSCProductVersion(IPath productVersion) throws IOException {
        return XDCUtils.getRtscProductVersion(productVersion);
    }

    
    public List<IRTSCApplicationTemplateInfo> getRTSCApplicationTemplates(IPath productVersion,
            List<IPath> packageRepositories, IPath productPath) throws IOException {
        return null;
    }

    
    public List<IRTSCConfigurationTemplateInfo> getRTSCConfigurationTemplates(
            IPath productVersion, List<IPath> packageRepositories, IPath productPath) throws IOException {
        return null;
    }

    
    public List<String> getRTSCPlatforms(IPath productVersion, String target,
            List<IPath> packageRepositories, IProgressMonitor monitor) throws IOException {
        // A fresh map per call. The constraints that prodUtils merges in never reach the caller.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("target", target);
        // Goes through prodUtils. If target equals the target last resolved by getRtscTarget, that
        // search's family, variant, endianness, tool chain and elf are added as constraints. A
        // different target clears the memory.
        return prodUtils.getRTSCPlatforms(productVersion, packageRepositories, properties, monitor);
    }

    
    public void init() {
        XDCUtils.clearCache();
        // A new instance starts with no remembered target search.
        prodUtils = new RTSCProductUtils();
    }

    /**
     * Get the appropriate RTSC target name for the specified device family,
     * device variant, tool chain and endianness.
     * 
     * @param deviceFamily
     *            device family name.
     * @param deviceVariant
     *            device variant
     * @param toolChain
     *            tool chain type.
     * @param endianness
     *            endianness of device.
     * @param elf
     *            indicates ELF format.
     * 
     * @return the RTSC target name or the empty string if unable to otherwise
     *         resolve a compatible target.
     * 
     */

    public String getRtscTarget(final ICommonTypes.DeviceFamily deviceFamily, final ICommonTypes.DeviceVariant deviceVariant,
            final ICommonTypes.ToolChain toolChain, final ICommonTypes.Endianness endianness, final boolean elf ) {
        
        // Only non-null arguments become constraints. Family, variant and tool chain keep the
        // exact enum constant name.
        Map<String, String> properties = new HashMap<String, String>();
        if(deviceVariant != null) {
            properties.put("deviceVariant", deviceVariant.name());
        }
        if(deviceFamily != null) {
            properties.put("deviceFamily", deviceFamily.name());
        }
        if(endianness != null) {
            // Endianness is sent as the constant name in lower case, unlike version 1 of the
            // server.
            properties.put("endianness", endianness.name().toLowerCase());
        }
        if(toolChain != null) {
            properties.put("toolChain", toolChain.name());
        }
        // "elf" is always present, as "true" or "false".
        properties.put("elf", elf ? "true" : "false");
        return prodUtils.getRTSCTarget(properties);
    }

    /**
     * Get the appropriate RTSC target name for the specified device name,
     * device family, tool chain and endianness.
     * 
     * @param deviceFamily
     *            devive family
     * @param deviceName
     *            device
     * @param chain
     *            toolchain
     * @param byteOrder
     *            endianness
     * @param elf
     *            target ELF format

     * @return the RTSC target name or the empty string if unable to otherwise
     *         resolve a compatible target.
     * 
     */

    public String getRtscTarget(final ICommonTypes.DeviceFamily deviceFamily, final String deviceName,
            final ICommonTypes.ToolChain chain, final ICommonTypes.Endianness byteOrder, final boolean elf ) {
        
        Map<String, String> properties = new HashMap<String, String>();
        // Put even when deviceName is null. It becomes a "device" entry with a null value after
        // renaming.
        properties.put("deviceName", deviceName);
        if(deviceFamily != null) {
            properties.put("deviceFamily", deviceFamily.name());
        }
        if(byteOrder != null) {
            properties.put("endianness", byteOrder.name().toLowerCase());
        }
        if(chain != null) {
            properties.put("toolChain", chain.name());
        }
        properties.put("elf", elf ? "true" : "false");
        // The search is remembered in prodUtils for later getRTSCPlatforms calls with the same
        // target.
        return prodUtils.getRTSCTarget(properties);
    }

    /**
     * Returns whether or not the package with the specified name is available
     * in the specified base package path.
     * 
     * @param packageName
     *            The name of the package.
     * @param productPath
     *            The base package installation path.
     * @param packageRepositories
     * 
     * @return A flag indicating whether or not the package is available
     *         installed at the specified install path.
     * 
     * @throws IOException
     */

    
    public boolean isPackageAvailable(String packageName, IPath productPath,
            List<IPath> packageRepositories) throws IOException {
        // Arguments are passed through in the same order as XDCUtils expects.
        return XDCUtils.isPackageAvailable(packageName, productPath, packageRepositories);
    }
    
    /**
     * Clears XDCUtils' cache only. Unlike init(), it keeps prodUtils and the target search it
     * remembers.
     */
    public void reset() {
        XDCUtils.clearCache();
    }
    
}
