// Stand-in for CDT's ManagedBuildManager. CDT's managed build is a host program that is not
// rebuilt here: no project carries managed build information, so getBuildInfo finds none.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IProject;

/**
 * Unlike CDT, getBuildInfo here always returns null; the others always throw.
 */
public class ManagedBuildManager {

    public static IManagedBuildInfo getBuildInfo(IProject project) {
        return null;
    }

    public static IOption setOption(ITool tool, IOption option, String[] value) {
        throw new IllegalStateException("No managed build for " + tool.getId());
    }

    public static boolean saveBuildInfo(IProject project, boolean force) {
        throw new IllegalStateException("No managed build for " + project.getName());
    }
}
