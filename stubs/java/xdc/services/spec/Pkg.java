// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.spec;

import java.util.List;

/** A package read from its package.xdc and unit files. */
public class Pkg {
    private final String name, baseDir;
    private final List<Unit> children;

    Pkg(String name, String baseDir, List<Unit> children) {
        this.name = name;
        this.baseDir = baseDir;
        this.children = children;
    }

    public String getName() { return name; }

    /** The package folder's path. */
    public String getBaseDir() { return baseDir; }

    /** The declared units, in order. */
    public List<Unit> getChildren() { return children; }
}
