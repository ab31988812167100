// Stand-in for CDT's managed build tool: the members this plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {

    String getId();

    IOption[] getOptions();
}
