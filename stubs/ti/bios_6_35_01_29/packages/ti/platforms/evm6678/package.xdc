/* Stand-in spec file for the tests and the example start. */
package ti.platforms.evm6678 {
    module Platform;
}
