/* Stand-in spec file for the tests and the example start. */
metaonly module TMS320C6670 inherits ti.catalog.ICpuDataSheet {
instance:
    override config string cpuCore = "6600";
    config string l1PMode = "32k";
    config string l1DMode = "32k";
    config string l2Mode = "0k";
    override config xdc.platform.IPlatform.Memory memMap[string] = [
        ["L2SRAM", {name: "L2SRAM", base: 0x00800000, len: 0x00080000, space: "code/data", access: "RWX"}],
        ["MSMCSRAM", {name: "MSMCSRAM", base: 0x0C000000, len: 0x00200000, space: "code/data", access: "RWX"}],
    ];
}
