// Stand-in for CDT's managed build configuration: the members this plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

    ITool[] getTools();
}
