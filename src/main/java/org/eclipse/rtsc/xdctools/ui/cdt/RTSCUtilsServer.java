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
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCUtilsServer;
import org.eclipse.rtsc.xdctools.ui.properties.RTSCPropertiesCache;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;

/**
 * Version 1 of the server, created by the factory only as the last fallback. prodUtils stays null
 * until init(), and both getRtscTarget overloads dereference it, so init() must run first.
 */
public class RTSCUtilsServer implements IRTSCUtilsServer {

    /**
     * Created in init(). It holds the remembered target search used by getRtscTarget.
     */
    protected RTSCProductUtils prodUtils;

    /**
     * Default constructor for the RTSCUtilsServer class.
     * 
     */

    public RTSCUtilsServer() {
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
        // Calls getTargetBuildProfiles, which takes the target name directly. RTSCProductUtils
        // instead uses getTargetBuildProfiles2 with the "target" property.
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

    /**
     * Goes straight to XDCUtils and bypasses prodUtils. Constraints remembered from getRtscTarget
     * are therefore never added, unlike in RTSCUtilsServer2.
     */
    public List<String> getRTSCPlatforms(IPath productVersion, String target,
            List<IPath> packageRepositories, IProgressMonitor monitor) throws IOException {
        // A fresh map per call, holding only the target. A null target is stored as a null value.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("target", target);
        return XDCUtils.getRTSCPlatforms(productVersion, packageRepositories, properties, monitor);
    }

    public void init() {
        // XDCUtils' cache is cleared before a new RTSCProductUtils is made. A repeated init()
        // therefore also forgets the last target search.
        XDCUtils.clearCache();
        prodUtils = new RTSCProductUtils();
    }

    /**
     * Get the appropriate RTSC target name for the specified device family,
     * device variant, tool chain and endianness.
     * 
     * @param familyName
     *            device family name.
     * @param variant
     *            device variant.
     * @param chain
     *            tool chain type.
     * @param byteOrder
     *            endianness of device.
     * @param elf
     *            indicates ELF format.
     * 
     * @return the RTSC target name or the empty string if unable to otherwise
     *         resolve a compatible target.
     * 
     */

    public String getRtscTarget(final ICommonTypes.DeviceFamily familyName, final ICommonTypes.DeviceVariant variant,
            final ICommonTypes.ToolChain chain, final ICommonTypes.Endianness byteOrder, final boolean elf ) {
        
        // Only non-null arguments become constraints. Enum constants are sent by their exact name;
        // RTSCUtilsServer2 lower-cases endianness instead.
        Map<String, String> properties = new HashMap<String, String>();
        if(variant != null) {
            properties.put("deviceVariant", variant.name());
        }
        if(familyName != null) {
            properties.put("deviceFamily", familyName.name());
        }
        if(byteOrder != null) {
            properties.put("endianness", byteOrder.name());
        }
        if(chain != null) {
            properties.put("toolChain", chain.name());
        }
        // "elf" is always present, as the string "true" or "false".
        properties.put("elf", elf ? "true" : "false");
        // The search is remembered in prodUtils, so a later platform search for the resolved
        // target can reuse it.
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
        // Put even when deviceName is null. getRTSCTarget still renames the key, so "device" is
        // then present with a null value.
        properties.put("deviceName", deviceName);
        if(deviceFamily != null) {
            properties.put("deviceFamily", deviceFamily.name());
        }
        if(byteOrder != null) {
            properties.put("endianness", byteOrder.name());
        }
        if(chain != null) {
            properties.put("toolChain", chain.name());
        }
        properties.put("elf", elf ? "true" : "false");
        return prodUtils.getRTSCTarget(properties);
    }

    /**
     * Returns whether or not the package with the specified name is available
     * in the specified base package path.
     * 
     * @param productPath
     *            The base package installation path.
     * @param packageName
     *            The name of the package.
     * @param packageRepositories
     * 
     * @return A flag indicating whether or not the package is available
     *         installed at the specified install path.
     * 
     * @throws IOException
     */

    public boolean isPackageAvailable(IPath productPath, String packageName,
            List<IPath> packageRepositories) throws IOException {
        // The parameter order differs from XDCUtils.isPackageAvailable: the path comes first here,
        // the package name first there.
        return XDCUtils.isPackageAvailable(packageName, productPath, packageRepositories);
    }
    
}
