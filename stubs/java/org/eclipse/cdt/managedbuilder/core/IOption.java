// Stand-in for CDT's managed build option: the members this plug-in calls.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

    String getId();

    Object getValue();
}
