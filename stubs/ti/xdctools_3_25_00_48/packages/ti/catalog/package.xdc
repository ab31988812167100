/* Stand-in spec file for the tests and the example start. */
requires xdc.platform;

package ti.catalog {
    interface ICpuDataSheet;
}
