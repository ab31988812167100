/*
 * Turns one memory map entry read from a spec, a two-element list of name and property structure,
 * into a MemorySection whose base and len are text ready to be written back as numeric literals.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import org.eclipse.rtsc.xdctools.ui.reflect.Reflect;

/**
 * A memory section of a platform or data sheet memory map. base and len are kept as written in a
 * spec file, numbers in hex.
 */
public class MemorySection {
    public String name;
    public String base;
    public String len;
    public String space;
    public String access;

    /**
     * The section of a memory map entry ["NAME", {name:, base:, len:, space:, access:}], or null
     * where base or len is missing.
     */
    public static MemorySection getMemorySection(Object elem) {
        // Element 1 holds the properties; element 0, the entry's key, names the section only when
        // the structure has no name of its own.
        Object props = Reflect.getArrayElem(elem, 1);
        Object base = Reflect.getProperty(props, "base");
        Object len = Reflect.getProperty(props, "len");
        if (base == null || len == null) {
            return null;
        }
        MemorySection ms = new MemorySection();
        Object name = Reflect.getProperty(props, "name");
        ms.name = Reflect.getString(name != null ? name : Reflect.getArrayElem(elem, 0));
        ms.base = toHex(base);
        ms.len = toHex(len);
        ms.space = Reflect.getString(Reflect.getProperty(props, "space"));
        ms.access = Reflect.getString(Reflect.getProperty(props, "access"));
        return ms;
    }

    private static String toHex(Object value) {
        // A Long becomes at least eight upper-case hex digits, so 32768L gives "0x00008000"; any
        // other value keeps its own text.
        return value instanceof Long ? String.format("0x%08X", value) : value.toString();
    }
}
