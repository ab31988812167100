package org.eclipse.rtsc.xdctools.ui.cdt;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Queries for RTSC targets, platforms, build profiles and package repositories of an installed
 * product. Implementations may keep state between calls. RTSCProductUtils remembers the
 * constraints of its last target search and reuses them in getRTSCPlatforms, so calling
 * getRTSCTarget before getRTSCPlatforms can change the platform result. Implementations may also
 * write into the properties maps passed in: keys get renamed and remembered constraints get added.
 * Pass a map you don't need afterwards.
 */
public interface IRTSCProductUtils {

    /**
     * This method is responsible for getting the name of the RTSC target associated with the RTSC
     * product indicated by the specified product version.
     * 
     * @param productVersion
     *            The specific product version.
     * @param packageRepositories
     *            The package repositories.
     * @param properties
     *            Properties as input constraints for target selection
     * 
     * @return the rtsc target
     */
    public String getRTSCTarget(final IPath productVersion, List<IPath> packageRepositories,
            Map<String, String> properties);

    /**
     * This method is responsible for getting the list of platforms associated with the RTSC
     * target indicated by the specified product version.
     * 
     * @param productVersion
     *            the product version
     * @param packageRepositories
     * @param properties
     *            platform search restrictions
     * @param monitor
     *            progress monitor
     * @return
     * @throws IOException
     */
    public List<String> getRTSCPlatforms(final IPath productVersion,
            List<IPath> packageRepositories, Map<String, String> properties, IProgressMonitor monitor)
            throws IOException;

    /**
     * This method is responsible for getting the list of platforms associated with the RTSC
     * target indicated by the specified product version.
     * 
     * @param productVersion
     *            the product version
     * @return
     * @throws IOException
     */
    public List<String> getRTSCPlatforms(final IPath productVersion,
            List<IPath> packageRepositories) throws IOException;

    /**
     * This method is responsible for getting the default platform associated with the RTSC target
     * indicated by the specified product version.
     * 
     * @param productVersion
     *            the product version
     * @param properties
     *            properties
     * @return
     */
    public String getDefaultRTSCPlatform(IPath productVersion, List<IPath> packageRepositories,
            Map<String, String> properties);

    /**
     * This method is responsible for getting the IPaths associated with the RTSC package
     * repositories.
     * 
     * @param productPath The specific product path.
     * @return the list of package repositories
     * @throws IOException
     */
    public List<IPath> getRTSCPackageRepositories(final IPath productPath)
            throws IOException;

    /**
     * This method will return whether or not the package with the specified name is available in
     * the specified install path.
     * 
     * @param packageName
     *            The name of the package.
     * @param productPath
     *            The product path.
     * @return A flag indicating whether or not the package is available.
     * @throws IOException
     */
    public boolean isPackageAvailable(String packageName, IPath productPath, List<IPath> packagePaths)
            throws IOException;

    /**
     * Returns a list of build profiles associated with the RTSC target indicated by the specified
     * product version.
     * 
     * @param productVersion
     *            The specific product version.
     * @param properties
     *            properties for input as target search constraints
     * @return A list of the configuration build profiles.
     */
    public List<String> getRTSCBuildProfiles(final IPath productVersion, List<IPath> packageRepositories,
            Map<String, String> properties);
}
