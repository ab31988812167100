package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Common view of a platform wizard's first page, as implemented by EditPlatformPage.
 */
public interface IPlatformWizardStartPage extends IWizardPage {

    /**
     * Null in EditPlatformPage until its first getNextPage call.
     */
    public abstract DevicePage getDevicePage();

    public abstract String getPlatformPackageName();

    /* returns the selected catalog name.
     */
    public String getCatalogName();

    /* returns the selected device name.
     */
    public String getDeviceName();

    /* returns the Xdctools dir.
     */
    public String getXdcToolsLoc();

    /* returns the platform package repository.
     */
    public String getPlatformPackageRepository();

    /* returns the Xdc Include Path.
     */
    public String getXdcPath();

}
