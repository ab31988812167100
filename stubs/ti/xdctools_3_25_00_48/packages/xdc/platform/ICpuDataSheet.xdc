/* Stand-in spec file for the tests and the example start. */
metaonly interface ICpuDataSheet {
instance:
    config string cpuCore;
    config xdc.platform.IPlatform.Memory memMap[string] = [];
}
