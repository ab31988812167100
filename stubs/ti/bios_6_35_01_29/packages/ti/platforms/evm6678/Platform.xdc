/* Stand-in spec file for the tests and the example start. */
metaonly module Platform inherits xdc.platform.IPlatform {
    config ti.platforms.generic.Platform.Instance CPU = ti.platforms.generic.Platform.create("CPU", {
        clockRate: 1000, catalogName: "ti.catalog.c6000", deviceName: "TMS320C6678",
        externalMemoryMap: [ ["DDR3", {name: "DDR3", base: 0x80000000, len: 0x20000000, space: "code/data", access: "RWX"}], ],
        l1PMode: "32k", l1DMode: "32k", l2Mode: "0k",
    });
instance:
    override config string codeMemory = "DDR3";
    override config string dataMemory = "DDR3";
    override config string stackMemory = "L2SRAM";
}
