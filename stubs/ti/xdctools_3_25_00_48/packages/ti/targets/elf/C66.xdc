/* Stand-in spec file for the tests and the example start. */
metaonly module C66 inherits xdc.bld.ITarget {
    override readonly config string name = "C66";
    override config string platform = "ti.platforms.evm6678";
    override config string platforms[] = ["ti.platforms.evm6678"];
    override config xdc.bld.ITarget.OptionSet profiles[string] = {
        debug: {copts: "-g"},
        release: {copts: "-O2"},
        whole_program: {copts: "-O3"},
    };
}
