/*
 * Locates the XDC tool and its package path option in a project's active CDT managed build
 * configuration, and writes new option values back. Callers go from getActiveBuildConfiguration to
 * getXDCTool to getXDCPathOption, checking each result for null, then call setBuildOption and
 * saveBuildInfo.
 */
package org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util;

import java.util.Collection;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * Reads and writes the XDC tool's build options of a managed build project.
 */
public class XDCManagedBuildCoreUtils {

    /**
     * Tool and option ids are matched against this prefix with startsWith, so any id that extends
     * it with whatever suffix matches. The first match in the tools' or options' order wins.
     */
    private static final String XDC_PREFIX = "org.eclipse.rtsc.xdctools.buildDefinitions.XDC.";
    private static final String XDC_TOOL = XDC_PREFIX + "xdcTool";
    private static final String XDC_PATH_OPTION = XDC_PREFIX + "XDC_PATH";

    /** The project's active build configuration, or null where it has no managed build. */
    public static IConfiguration getActiveBuildConfiguration(IProject project) {
        IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
        return info == null ? null : info.getDefaultConfiguration();
    }

    /** The configuration's XDC tool, or null. */
    public static ITool getXDCTool(IConfiguration config) {
        // config must not be null, so pass only a non-null result of getActiveBuildConfiguration.
        for (ITool tool : config.getTools()) {
            if (tool.getId().startsWith(XDC_TOOL)) {
                return tool;
            }
        }
        return null;
    }

    /** The tool's package path option, or null. */
    public static IOption getXDCPathOption(ITool tool) {
        for (IOption option : tool.getOptions()) {
            if (option.getId().startsWith(XDC_PATH_OPTION)) {
                return option;
            }
        }
        return null;
    }

    public static void setBuildOption(ITool tool, IOption option, Collection<String> values) {
        // The values are stored in the collection's iteration order.
        ManagedBuildManager.setOption(tool, option, values.toArray(new String[0]));
    }

    public static void saveBuildInfo(IProject project) {
        // Persists the project's build information, including the option values changed through
        // setBuildOption.
        ManagedBuildManager.saveBuildInfo(project, true);
    }
}
