/*
 * Extends IRTSCUtilsServer2 with one more target search.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.ICommonTypes;

import java.util.Map;

/**
 * Version 3 of the RTSC utils server: a target search that also takes free-form attributes.
 */
public interface IRTSCUtilsServer3 extends IRTSCUtilsServer2 {

    /**
     * Example passes an empty attributes map, and a null deviceName when no device is given.
     */
    public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily, ICommonTypes.DeviceVariant deviceVariant,
            String deviceName, Map<String, String> attributes,
            ICommonTypes.ToolChain chain, ICommonTypes.Endianness byteOrder, boolean elf);
}
