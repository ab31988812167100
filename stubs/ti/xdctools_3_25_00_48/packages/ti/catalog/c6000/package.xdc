/* Stand-in spec file for the tests and the example start. */
requires ti.catalog;

package ti.catalog.c6000 {
    module TMS320C6678;
    module TMS320C6670;
}
