// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.spec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A module or interface. */
public class Unit {
    private final BrowserSession session;
    private final String qualName, base;
    private final boolean inter;
    private final List<Config> configs;
    private List<Unit> inherits;

    /** base: qualified name of the inherited interface, or null. */
    Unit(BrowserSession session, String qualName, boolean inter, String base, List<Config> configs) {
        this.session = session;
        this.qualName = qualName;
        this.inter = inter;
        this.base = base;
        this.configs = configs;
    }

    public String getName() { return qualName.substring(qualName.lastIndexOf('.') + 1); }

    public String getQualName() { return qualName; }

    public boolean isInter() { return inter; }

    public List<Config> getConfigs() { return configs; }

    /** The inherited interfaces, nearest first (resolved on first call). */
    public List<Unit> getInherits() {
        if (inherits == null) {
            List<Unit> l = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            seen.add(qualName);
            for (Unit u = this; u.base != null && seen.add(u.base); l.add(u)) {
                u = resolve(u.base);
            }
            inherits = l;
        }
        return inherits;
    }

    /** The unit named q, or a name-only stand-in where it can't be found. */
    private Unit resolve(String q) {
        int i = q.lastIndexOf('.');
        Pkg p = i < 0 ? null : session.findPkg(q.substring(0, i));
        if (p != null) {
            for (Unit c : p.getChildren()) {
                if (c.getName().equals(q.substring(i + 1))) {
                    return c;
                }
            }
        }
        return new Unit(null, q, true, null, List.of());
    }
}
