/* Stand-in spec file for the tests and the example start. */
package xdc.bld {
    interface ITarget;
}
