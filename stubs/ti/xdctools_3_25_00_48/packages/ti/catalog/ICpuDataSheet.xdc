/* Stand-in spec file for the tests and the example start. */
metaonly interface ICpuDataSheet inherits xdc.platform.ICpuDataSheet {
instance:
    config string cpuCoreRevision;
}
