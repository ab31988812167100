// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.global;

import java.util.Properties;

/** Settings of a spec session (xdc.path, xdc.root). */
public class Env {
    private final Properties props;

    public Env(Properties props) {
        this.props = props;
    }

    public String getProperty(String key) {
        return props == null ? null : props.getProperty(key);
    }
}
