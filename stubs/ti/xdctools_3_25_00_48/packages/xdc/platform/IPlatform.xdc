/* Stand-in spec file for the tests and the example start. */
metaonly interface IPlatform {
    struct Memory { string name; string space; UInt32 base; UInt32 len; string access; };

    function getCpuDataSheet(cpuId);
    function getCreateArgs();
    function getExeContext(prog);
    function getExecCmd(prog, packName);
    function getLinkTemplate(prog);

instance:
    config string codeMemory = null;
    config string dataMemory = null;
    config string stackMemory = null;
}
