// Stand-in for CDT's managed build information of a project: the members this plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

    IConfiguration getDefaultConfiguration();
}
