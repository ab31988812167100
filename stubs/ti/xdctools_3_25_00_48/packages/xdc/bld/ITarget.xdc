/* Stand-in spec file for the tests and the example start. */
metaonly interface ITarget {
    struct OptionSet { string copts; };

    readonly config string name;
    config string platform;
    config string platforms[] = [];
    config xdc.bld.ITarget.OptionSet profiles[string] = {};
}
