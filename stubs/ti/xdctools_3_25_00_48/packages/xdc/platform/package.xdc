/* Stand-in spec file for the tests and the example start. */
package xdc.platform [1, 0, 1] {
    interface IPlatform;
    interface ICpuDataSheet;
}
