/*
 * Resolves a dotted name such as "ti.targets.elf.C66" by splitting at the last dot, loading
 * package "ti.targets.elf" and picking its child unit named "C66".
 */
package org.eclipse.rtsc.xdctools.ui.reflect;

import xdc.services.spec.BrowserSession;
import xdc.services.spec.Pkg;
import xdc.services.spec.Unit;

/**
 * A unit (module or interface) found by its qualified name through a browser session.
 */
public class Module {

    private Unit unit;

    /**
     * @throws Exception
     *             where the unit's package or the unit itself isn't found
     */
    public Module(BrowserSession session, String qualName) throws Exception {
        int dot = qualName.lastIndexOf('.');
        // A name without a dot has no package and fails like a missing one; exceptions thrown by
        // findPkg itself, such as for a unit that doesn't parse, pass through unchanged.
        Pkg pkg = dot < 0 ? null : session.findPkg(qualName.substring(0, dot));
        if (pkg == null) {
            throw new Exception("Can't find the package of " + qualName);
        }
        for (Unit u : pkg.getChildren()) {
            if (u.getName().equals(qualName.substring(dot + 1))) {
                unit = u;
                return;
            }
        }
        throw new Exception("Can't find " + qualName);
    }

    public Unit getUnit() {
        return unit;
    }
}
