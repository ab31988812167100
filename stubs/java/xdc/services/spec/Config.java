// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.spec;

/** A config declaration: name, type as written, initial value or null. */
public class Config {
    private final String name, typeSig;
    private final Object init;

    Config(String name, String typeSig, Object init) {
        this.name = name;
        this.typeSig = typeSig;
        this.init = init;
    }

    public String getName() { return name; }

    public String getTypeSig() { return typeSig; }

    public Object getInit() { return init; }
}
