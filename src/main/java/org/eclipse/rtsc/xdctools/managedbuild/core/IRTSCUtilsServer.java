/*
 * Declares the first form of the RTSC utils server's queries. IRTSCUtilsServer2 and
 * IRTSCUtilsServer3 do not extend it, so a server typed as one of those can't be passed where this
 * type is expected.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.ICommonTypes;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Version 1 of the queries a managed build asks of the RTSC utils server: targets, platforms,
 * build profiles and package repositories of an installed product. init() must run first.
 */
public interface IRTSCUtilsServer {

    public void init();

    /**
     * The productVersion parameters are paths; Example passes the product's absolute install
     * folder.
     */
    public String getRTSCProductName(IPath productVersion) throws IOException;

    public String getRTSCProductVersion(IPath productVersion) throws IOException;

    public List<IPath> getRTSCPackageRepositories(IPath productVersion) throws IOException;

    /**
     * The product path comes first here, then the package name. IRTSCUtilsServer2 reverses the
     * two.
     */
    public boolean isPackageAvailable(IPath productPath, String packageName,
            List<IPath> packageRepositories) throws IOException;

    /**
     * There are two ways to name the device for a target search: by variant, or by device name.
     */
    public String getRtscTarget(ICommonTypes.DeviceFamily familyName, ICommonTypes.DeviceVariant variant,
            ICommonTypes.ToolChain chain, ICommonTypes.Endianness byteOrder, boolean elf);

    public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily, String deviceName,
            ICommonTypes.ToolChain chain, ICommonTypes.Endianness byteOrder, boolean elf);

    /**
     * Without a target this lists the product's platforms. The other form narrows the list to a
     * target and takes a progress monitor, for which Example passes null.
     */
    public List<String> getRTSCPlatforms(IPath productVersion, List<IPath> packageRepositories)
            throws IOException;

    public List<String> getRTSCPlatforms(IPath productVersion, String target,
            List<IPath> packageRepositories, IProgressMonitor monitor) throws IOException;

    /**
     * Unlike the platform queries, the default platform and build profile queries declare no
     * IOException.
     */
    public String getDefaultRTSCPlatform(IPath productVersion, List<IPath> packageRepositories,
            String target);

    public List<String> getRTSCBuildProfiles(IPath productVersion, List<IPath> packageRepositories,
            String target);

    /**
     * Both template queries take the productVersion path and a separate productPath.
     */
    public List<IRTSCApplicationTemplateInfo> getRTSCApplicationTemplates(IPath productVersion,
            List<IPath> packageRepositories, IPath productPath) throws IOException;

    public List<IRTSCConfigurationTemplateInfo> getRTSCConfigurationTemplates(IPath productVersion,
            List<IPath> packageRepositories, IPath productPath) throws IOException;
}
