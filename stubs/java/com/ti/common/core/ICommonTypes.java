// Stand-in for the host's common types: the enums the utils server is called with, used only
// through name().
package com.ti.common.core;

public interface ICommonTypes {

    enum DeviceFamily { C6000, ARM, MSP430 }

    enum DeviceVariant { C64XPLUS, C66XX, CORTEXM3 }

    enum ToolChain { TI, GNU }

    enum Endianness { LITTLE, BIG }
}
