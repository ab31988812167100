package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

/**
 *  Wizard for editing Platform Packages.
 *
 */
public class EditPlatformWizard extends PlatformWizard
{

	/**
   	 * Constructor for this wizard
   	 */
    public EditPlatformWizard() {
        // Starts with an EditPlatformPage under the title "Edit Platform".
        super(new EditPlatformPage(), "Edit Platform");
    }


}
