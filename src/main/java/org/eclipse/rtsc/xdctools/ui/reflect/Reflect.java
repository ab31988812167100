/*
 * Wraps the spec library's Config and Call types and its List and Map values behind Object-typed
 * helpers, which are used to walk target configs and platform CPU parameters.
 */
package org.eclipse.rtsc.xdctools.ui.reflect;

import java.util.List;
import java.util.Map;

import xdc.services.spec.Call;
import xdc.services.spec.Config;

/**
 * Thin reads of a module's configs and of spec values: a config is a Config, a create call a
 * Call, an array a List and a structure a Map.
 */
public class Reflect {

    public static Object[] getModuleConfigs(Module m) {
        return m.getUnit().getConfigs().toArray();
    }

    public static String getConfigTypeSig(Object cfg) {
        return ((Config) cfg).getTypeSig();
    }

    public static String getConfigName(Object cfg) {
        return ((Config) cfg).getName();
    }

    /** The config's initial value, or null. */
    public static Object getConfigInit(Object cfg) {
        return ((Config) cfg).getInit();
    }

    /** The argument values of a create call. */
    public static Object[] getCreateArgs(Object call) {
        return ((Call) call).getArgs().toArray();
    }

    /** The named field of a structure, or null where it is absent. */
    public static Object getProperty(Object obj, String name) {
        // Only this read tolerates the wrong kind: null or a non-structure gives null, where the
        // other helpers throw ClassCastException.
        return obj instanceof Map ? ((Map<?, ?>) obj).get(name) : null;
    }

    public static int getArrayLength(Object array) {
        return ((List<?>) array).size();
    }

    public static Object getArrayElem(Object array, int index) {
        // An index past the end throws IndexOutOfBoundsException.
        return ((List<?>) array).get(index);
    }

    public static String getString(Object value) {
        // Null stays null instead of becoming the text "null".
        return value == null ? null : value.toString();
    }
}
