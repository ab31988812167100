/*
 * Supplies PlatformWizard with a new NewPlatformPage as start page and the text "New Platform".
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

/**
 * Platform wizard
 */
public class NewPlatformWizard extends PlatformWizard {
    /*
     * Constructor for NewPlatformWizard.
     */
    public NewPlatformWizard() {
        super(new NewPlatformPage(), "New Platform");
    }

}
