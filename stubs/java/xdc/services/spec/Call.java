// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.spec;

import java.util.List;

/** A call value such as {@code a.b.C.create(x, y)}. */
public class Call {
    private final String callee;
    private final List<Object> args;

    Call(String callee, List<Object> args) {
        this.callee = callee;
        this.args = args;
    }

    /** The dotted name as written, e.g. {@code a.b.C.create}. */
    public String getCallee() { return callee; }

    public List<Object> getArgs() { return args; }
}
