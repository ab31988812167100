/* Stand-in spec file for the tests and the example start. */
function getCpuDataSheet(cpuId) { return this.CPU.getCpuDataSheet(cpuId); }
function getCreateArgs() { return this.CPU.getCreateArgs(); }
function getExeContext(prog) { return this.CPU.getExeContext(prog); }
function getExecCmd(prog, packName) { return this.CPU.getExecCmd(prog, packName); }
function getLinkTemplate(prog) { return this.CPU.getLinkTemplate(prog); }
