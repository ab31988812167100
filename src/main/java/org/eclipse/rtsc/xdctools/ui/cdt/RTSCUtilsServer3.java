package org.eclipse.rtsc.xdctools.ui.cdt;

import com.ti.common.core.ICommonTypes;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCUtilsServer3;

/**
 * Version 3 of the server. It inherits init(), prodUtils and the version-2 behaviour, and adds a
 * target search that accepts free-form attributes.
 */
public class RTSCUtilsServer3 extends RTSCUtilsServer2 implements IRTSCUtilsServer3 {

    /**
     * Default constructor for the RTSCUtilsServer3 class.
     * 
     */

    public RTSCUtilsServer3() {
        // NOOP
    }

    /**
     * Get the appropriate RTSC target name for the specified device family,
     * device variant, device name, super set attributes, tool chain and endianness.
     * 
     * @param deviceFamily
     *            device family name.
     * @param deviceVariant
     *            device variant
     * @param deviceName SoC name
     * @param attributes
     *            additional attributes, overriding the other properties.
     * @param chain
     *            tool chain type.
     * @param byteOrder
     *            endianness of device.
     * @param elf
     *            indicates ELF format.
     * 
     * @return the RTSC target name or the empty string if unable to otherwise
     *         resolve a compatible target.
     * 
     */
    
    public String getRtscTarget(final ICommonTypes.DeviceFamily deviceFamily, final ICommonTypes.DeviceVariant deviceVariant,
            final String deviceName, final Map<String, String> attributes, 
            final ICommonTypes.ToolChain chain, final ICommonTypes.Endianness byteOrder, final boolean elf ) {
        
        
        Map<String, String> properties = new HashMap<String, String>();
        // Unlike the version-2 overloads, a null deviceName is left out rather than stored as a
        // null value.
        if(deviceName != null) {
            properties.put("deviceName", deviceName);
        }
        if(deviceVariant != null) {
            properties.put("deviceVariant", deviceVariant.name());
        }
        if(deviceFamily != null) {
            properties.put("deviceFamily", deviceFamily.name());
        }
        if(byteOrder != null) {
            properties.put("endianness", byteOrder.name().toLowerCase());
        }
        if(chain != null) {
            properties.put("toolChain", chain.name());
        }
        // Set before the attributes are applied, so attributes can override it.
        properties.put("elf", elf ? "true" : "false");
        
        // attributes must be non-null. They are applied last and replace computed entries with the
        // same key. Example: {endianness=x} replaces the lower-cased enum name. A "deviceName"
        // given here is still renamed to "device".
        for(String key : attributes.keySet()) {
            properties.put(key, attributes.get(key));
        }
        
        return prodUtils.getRTSCTarget(properties);
    }
}
