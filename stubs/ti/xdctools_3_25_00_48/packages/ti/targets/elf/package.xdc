/* Stand-in spec file for the tests and the example start. */
requires xdc.bld;

package ti.targets.elf {
    module C66;
}
