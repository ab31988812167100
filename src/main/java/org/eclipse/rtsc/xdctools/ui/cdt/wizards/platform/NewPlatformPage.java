/*
 * Collects a platform package name, the repository directory that will hold it, and a device
 * family and device, then passes them to a second device page that is built on demand.
 * createControl first runs init, which picks an XDCtools location and a browser session that can
 * see the ti.catalog package, and fills the family list from packages that PackageSearch finds
 * there for xdc.platform.ICpuDataSheet. Each widget listener updates the shared fields and calls
 * dialogChanged, which validates in a fixed order and copies the repository and package name into
 * the fields that getNextPage and the getters read. The devicePageInputChanged flag decides
 * whether getNextPage creates a fresh DevicePage or hands back the previous one.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.rtsc.xdctools.ui.cdt.reflect.PackageSearch;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

import xdc.services.spec.BrowserSession;
import xdc.services.spec.Pkg;

/**
 * First page of the platform wizard. Collects the platform package name,
 * the repository the package is created in, and the device family and
 * device the platform is based on.
 */

public class NewPlatformPage extends WizardPage implements IPlatformWizardStartPage {
    private Text platformPackageTextBox = null;
    private Text platformPackageRepositoryTextBox = null;
    private Button checkBox = null;
    private Combo deviceNameComboBox = null;
    private Combo deviceFamilyComboBox = null;

    /*
     * Catalog name and device name indicate the selected
     * device.
     */
    private String catalogName       = null;
    /**
     * Set only from the device combo's selection; updateDeviceList does not clear it when the
     * family changes.
     */
    private String deviceName        = null;
    /**
     * Starts as the wizard's repository in init and is replaced by whatever directory the Browse
     * dialog returns.
     */
    private String userRepo          = null;
    /**
     * Reassigned at each fallback step in init, so it ends up as the session that found
     * ti.catalog, or the last one tried; updateDeviceList searches through it.
     */
    private BrowserSession browserSession        = null;

    /* Short names of the available device families */
    private final ArrayList<String> deviceFamilyList = new ArrayList<String>();
    /**
     * Kept between calls so the user's entries on the device page survive going back and forward
     * when nothing here changed.
     */
    private DevicePage devicePage = null;

    /**
     * Canonical tools directory; null means no tools were found, which makes getNextPage return
     * null, updateDeviceList do nothing and dialogChanged report an error.
     */
    private String xdcToolsLoc = null;
    /**
     * Copied from the text box by dialogChanged rather than by the listener, so it only holds a
     * value after a validation pass has reached that check.
     */
    private String platformPkgRep = null;
    /**
     * Package path entries placed after the repository when getNextPage builds the XDC path, and
     * returned alone by getXdcPath.
     */
    private List<IPath> prodPath = null;
    /**
     * Also filled by dialogChanged, so it reflects the text box only as of the last validation.
     */
    private String platformName = null;
    /**
     * Starts true so the first getNextPage call always builds a DevicePage; any listener that
     * changes family, device or repository sets it again.
     */
    private boolean devicePageInputChanged = true;

    private static final String TI_CATALOG_PACKAGE = "ti.catalog";
    private static final String ICPUDATASHEET = "xdc.platform.ICpuDataSheet";

    /* Mapping between device family and its package name */
    private final HashMap<String, String> deviceFamilyMap = new HashMap<String, String>();

    /**
     * Constructor for NewPlatformPage.
     */
    public NewPlatformPage() {
        super("");
        setTitle("Page 1 of 2- Basic Information");
    }

    /**
     * @see IWizardPage#getNextPage()
     */
    public IWizardPage getNextPage() {
        // Without a tools location there is no device page, so the wizard offers no next page.
        if (xdcToolsLoc == null) return null;
            
        // The repository goes first in the path and the product path entries follow it, so
        // packages in the repository are listed ahead of product packages.
        List <IPath>list = new ArrayList<IPath>();
        list.add(new Path(platformPkgRep));
        if (prodPath != null) {
            list.addAll(prodPath);
        }

        // A new page is built only when an input changed; otherwise the existing page, with
        // whatever the user entered there, is returned as is.
        if (devicePageInputChanged) {
            devicePage = new DevicePage();
            devicePage.onEnterPage(xdcToolsLoc, 
                                   XDCUtils.constructXDCPath(list), 
                                   catalogName, deviceName, 
                                   null, null, null, null, null, null, false);
        }
        assert devicePage != null;
        // Set on every call so a reused page is also attached to the current wizard.
        devicePage.setWizard(getWizard());

        /* Set page incomplete */
        devicePage.setPageComplete(false);
        // Cleared so later calls reuse this page until a listener marks the input as changed.
        devicePageInputChanged = false;
        return devicePage;
    }


    @Override
    public DevicePage getDevicePage() {
        return devicePage;
    }

    /**
     * Refills the device combo with the last segment of each module name that PackageSearch finds
     * in the selected family package for the CPU data sheet interface.
     */
    private void updateDeviceList() {
        if (xdcToolsLoc == null) return;
            
        try {
          List<String> list = new PackageSearch(browserSession, this.catalogName).findModules(ICPUDATASHEET);
          // Sorting runs on full names, so the short names appear in full-name order.
          Collections.sort(list);

          // Clears devices left over from the previously selected family before adding the new
          // ones.
          deviceNameComboBox.removeAll();
          for (String fullName: list) {
            // For a name with no dot, lastIndexOf gives -1 and the +1 makes the substring start at
            // 0, so the whole name is kept.
            String deviceName = fullName.substring(fullName.lastIndexOf(".")+1);
            deviceNameComboBox.add(deviceName);
          }
        }        
        catch (Exception e) {
            // A search failure marks the page incomplete and shows the exception text as an error.
            updateStatus(e.getMessage(), false);
            XDCLogger.LogException(e);
        }        
    }

    /**
     * Tries three places for ti.catalog in turn: the newest discovered tools with the preference
     * package path, then the preference tools location with no package path, then the latest
     * product path list.
     */
    private void init() {
        String errorMessage=null;
        Pkg pkg = null;
        
        try {
            // The cast requires this page to be hosted by a PlatformWizard.
            PlatformWizard parent = (PlatformWizard)getWizard();
            userRepo = parent.getUserRepo();
            File file = new File(userRepo);
            // Creates the repository directory ahead of time, so the exists check in dialogChanged
            // can pass for the default repository; the boolean result is ignored.
            file.mkdirs();
            
            /* XDC Tool location */
            RTSCProductDescriptor descr = XDCToolDiscoveryManager.getTool(
                                           XDCToolDiscoveryManager.getHighestAvailableVersion());
            
            RTSCPreferenceProvider pp = RTSCPreferenceProvider.INSTANCE;
            List <IPath>list = pp.getXDCPath();
            if (descr != null) {
                // First attempt uses the highest available tools version together with the package
                // path from the preferences.
                xdcToolsLoc = descr.getLocation().toFile().getCanonicalPath();
                browserSession = XDCUtils.getBrowserSession(xdcToolsLoc, 
                                           XDCUtils.constructXDCPath(list));
                /* Look for ti.catalog */
                pkg = browserSession.findPkg(TI_CATALOG_PACKAGE);
            }
            
            /* If product package doesn't have ti.catalog, look in $(xdctools)/packages */
            if (pkg == null) {
                // Second attempt replaces the tools location with the one from the preferences and
                // searches without a package path.
                xdcToolsLoc = pp.getXDCToolLocation().toFile().getCanonicalPath();
                browserSession = XDCUtils.getBrowserSession(xdcToolsLoc, null);
                pkg = browserSession.findPkg(TI_CATALOG_PACKAGE);
            }
            else {
                prodPath = list;
            }
                        
            /* Look in latest product packages. */
            if (pkg == null) {
                // Third attempt keeps whichever tools location was set last and swaps in the
                // latest product path list.
                list = XDCUtils.constructLatestPathList();

                /* Instantiate browser session using xdc tools and product list */
                browserSession = XDCUtils.getBrowserSession(xdcToolsLoc, XDCUtils.constructXDCPath(list));
                pkg = browserSession.findPkg(TI_CATALOG_PACKAGE);
            }
            
            // Returning here leaves the family list empty, which dialogChanged later reports as
            // missing catalog packages.
            if (pkg == null) {
                /* Not found ti.catalog */
                String message = "ti.catalog is not found. Ensure that a product with that a RTSC product containing that package is installed. Check Window->Preferences->Code Composer Studio->RTSC.";
                XDCLogger.getLogger().warning(message);
                return;
            }

            // Whichever list was current when the catalog was found becomes the package path used
            // later by getNextPage and getXdcPath.
            prodPath = list;

            PackageSearch search = new PackageSearch(browserSession, TI_CATALOG_PACKAGE);

            List<String>fullList = search.findPackages(ICPUDATASHEET, 10, null);
            Collections.sort(fullList);

            /* Map between full and short name */
            for (String fullName: fullList) {
                // Same last-segment rule as the device names; both the map and the list get the
                // short name, so duplicate short names appear twice in the list but once in the
                // map.
                String shortName  = fullName.substring(fullName.lastIndexOf(".")+1);
                deviceFamilyMap.put(shortName, fullName);
                deviceFamilyList.add(shortName);
            }
        }
        catch (Exception e) {
            errorMessage = e.getMessage();
            XDCLogger.LogException(e);
        }
        
        // Only an exception with a message changes the page status here.
        if (errorMessage != null) {
            updateStatus(errorMessage, false);
        }
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent) {
        // Must run before the widgets are built, because the family combo is filled from
        // deviceFamilyList and the repository box from userRepo.
        init();
        
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 20;
        
        /* Group 1. Package Information */
        Group packageGroup = new Group(container, SWT.NULL);
        GridLayout packageGroupLayout = new GridLayout(3, false);
        packageGroup.setText("Platform Package Details");
        packageGroup.setLayout(packageGroupLayout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.grabExcessHorizontalSpace = true;
        packageGroup.setLayoutData(gd);
        
        Label label = new Label(packageGroup, SWT.NULL);
        label.setText("&Package Name:");

        platformPackageTextBox = new Text(packageGroup, SWT.BORDER | SWT.SINGLE);

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        gd.grabExcessHorizontalSpace = true;
        platformPackageTextBox.setLayoutData(gd);
        // Setting the default text happens before the listener is added, so it triggers no
        // validation; the final dialogChanged call covers it.
        platformPackageTextBox.setText("myBoard");
        platformPackageTextBox.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dialogChanged();
            }
        });

        label = new Label(packageGroup, SWT.NULL);
        label.setText("&Platform Package Repository:");
        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        // Read-only, so the repository changes only through the Browse button.
        platformPackageRepositoryTextBox = new Text(packageGroup, SWT.BORDER | SWT.SINGLE
                | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 180;
        gd.horizontalSpan = 1;
        platformPackageRepositoryTextBox.setLayoutData(gd);

        if (userRepo != null) {
            platformPackageRepositoryTextBox.setText(userRepo);
        }

        platformPackageRepositoryTextBox.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                /* Repository changed; the device page must be rebuilt */
                devicePageInputChanged = true;                
                dialogChanged();
            }
        });

        Button platformPackageRepositoryButton = new Button(packageGroup, SWT.PUSH);
        platformPackageRepositoryButton.setText("Browse...");
        platformPackageRepositoryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Browsing a new directory re-enables the checkbox and unticks it, so the new
                // repository can be added to a project's package path.
                handleBrowse("Platform Package Repository", platformPackageRepositoryTextBox);
                /* Let the user add new repo location into package path */
                checkBox.setEnabled(true);
                checkBox.setSelection(false);
            }
        });

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        platformPackageRepositoryButton.setLayoutData(gd);
        
        /* Check Box to add platform package repository into package path */
        checkBox = new Button(packageGroup, SWT.CHECK);
        checkBox.setText("Add Repository to Project Package Path");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.grabExcessHorizontalSpace = true;
        checkBox.setLayoutData(gd);
        checkBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Runs on every toggle, including unticking, and always uses the repository text
                // as it is at that moment.
                addRepositoryToPkgPath(platformPackageRepositoryTextBox.getText());
            }
        });

        checkBox.setEnabled(true);

        /* Group 2. Device Details */
        Group deviceGroup = new Group(container, SWT.NULL);
        deviceGroup.setText("Device Details");

        deviceGroup.setLayout(new GridLayout(3, false));
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 3;
        gd.grabExcessHorizontalSpace = true;
        deviceGroup.setLayoutData(gd);

        Label deviceFamilyLabel = new Label(deviceGroup, SWT.NULL);
        deviceFamilyLabel.setText("Device Family");

        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.horizontalSpan = 1;
        deviceFamilyLabel.setLayoutData(gd);

        deviceFamilyComboBox = new Combo(deviceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        deviceFamilyComboBox.setLayoutData(gd);

        for (String deviceFamilyName : deviceFamilyList)  {
            deviceFamilyComboBox.add(deviceFamilyName);
        }

        deviceFamilyComboBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String deviceFamilyName = deviceFamilyComboBox.getText();
                // Converts the short name shown in the combo back to the full package name, which
                // updateDeviceList then searches.
                catalogName = deviceFamilyMap.get(deviceFamilyName);
                /* Selection has changed. Update catalog name in devicePage */
                devicePageInputChanged = true;
                updateDeviceList();
                dialogChanged();
            }
        });

        Label deviceNameLabel = new Label(deviceGroup, SWT.NULL);
        deviceNameLabel.setText("Device Name");

        gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.horizontalSpan = 1;
        deviceNameLabel.setLayoutData(gd);

        deviceNameComboBox = new Combo(deviceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        deviceNameComboBox.setLayoutData(gd);

        deviceNameComboBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                /* Selection has changed. Update device name in devicePage */
                devicePageInputChanged = true;
                // The device field is updated before validation so getNextPage passes the newly
                // selected device.
                deviceName = deviceNameComboBox.getText();
                dialogChanged();
            }
        });

        setControl(container);
        // Runs once after the controls exist so the first missing value is reported immediately.
        dialogChanged();
    }

    /**
     * Adds the repository to the XDC path option of the active build configuration in a project
     * chosen by the user, if that project has the XDC nature.
     */
    private void addRepositoryToPkgPath(String repository) {
        /* Get project name by selecting a container */
        ContainerSelectionDialog cdlg = new ContainerSelectionDialog(getShell(),
                                            ResourcesPlugin.getWorkspace().getRoot(), 
                                            false, "Select a project");

        // Cancelling unticks the checkbox and leaves it enabled so the user can try again.
        if (cdlg.open() != ContainerSelectionDialog.OK) {
            checkBox.setSelection(false);
            return;
        }

        Object [] result = cdlg.getResult();
        try {
            for (Object r: result) {
                if (r instanceof Path) {
                    Path containerPath = (Path)r;
                    String s = containerPath.toString();
                    s = s.trim();

                    String projectName = s;

                    // Reduces a container path to its project, for example "/proj/src/a" becomes
                    // "proj/src/a" and then "proj".
                    if (s.startsWith("/") || s.startsWith("\\")) {
                        projectName = s.substring(1);
                    }

                    if (projectName.contains("/")) {
                        int index = projectName.indexOf("/");
                        projectName = projectName.substring(0, index);
                    }

                    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                    if (project != null) {
                        if (project.hasNature("org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature")) {
                            IConfiguration config = XDCManagedBuildCoreUtils.getActiveBuildConfiguration(project);
                            if (config != null) {
                                ITool tool = XDCManagedBuildCoreUtils.getXDCTool(config);
                                IOption option = XDCManagedBuildCoreUtils.getXDCPathOption(tool);
                                @SuppressWarnings("unchecked")
                                Set <String> list = new LinkedHashSet<String>((List<String>)option.getValue());  
                                list.add(repository);
                                XDCManagedBuildCoreUtils.setBuildOption(tool, option, list);
                                XDCManagedBuildCoreUtils.saveBuildInfo(project);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            XDCLogger.LogException(e);
        }        
        // Disabled after any completed attempt, successful or not, until the next Browse
        // re-enables it.
        checkBox.setEnabled(false);        
    }

    /**
     * Uses a directory selection dialog to choose the new value for
     * the given text field and stores it as the user repository.
     */
    private void handleBrowse(String message, Text text) {        
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setText(message);
    
        // A cancelled dialog returns null and leaves the text box and the stored repository
        // unchanged.
        String path = dialog.open();
        if (path != null) {
            // Setting the text fires the repository modify listener, which marks the device page
            // for rebuilding and revalidates.
            text.setText(path);
            userRepo = path;
            PlatformWizard parent = (PlatformWizard)getWizard();
            // Keeps the wizard's copy of the repository in step with this page.
            parent.setUserRepo(path);
        }
    }

    public String getXdcToolsLoc() {
        return xdcToolsLoc;
    }

    public String getXdcPath() {
        // Unlike getNextPage, this path does not include the platform repository.
        return XDCUtils.constructXDCPath(prodPath);
    }

    public String getPlatformPackageName() {
        return platformName;
    }

    public String getPlatformPackageRepository() {
        return platformPkgRep;
    }

    public String getCatalogName() {
        return catalogName;    
    }

    public String getDeviceName() {
        return deviceName;    
    }

    private void updateStatus(String message, boolean complete) {
        // A complete page shows its message as a warning and an incomplete one as an error; a null
        // message clears the message area.
        setMessage(message, complete ? WARNING : ERROR);
        setPageComplete(complete);
    }

    /**
     * Validates the page input and updates the message and completion state
     * if a required value is missing or invalid.
     */
    private void dialogChanged() {
        // Checks run in order and stop at the first failure, so only one problem is shown at a
        // time.
        if (xdcToolsLoc == null) {
            String message = "No XDCtools products are currently installed. Please install XDCtools before invoking this wizard.";
            updateStatus(message, false);
            return;
        }

        if (deviceFamilyList.isEmpty()){
            String message = "Can't find \'ti.catalog\' packages. Ensure that a product with these packages\nis selected in Window->Preferences->Code Composer Studio->RTSC.";
            updateStatus(message, false);
            return;
        }

        String devFamily = deviceFamilyComboBox.getText();
        if (devFamily == null ||  devFamily.equals("")) {
            String message = "Need to specify device family";
            updateStatus(message, false);
            return;
        }

        String devName = deviceNameComboBox.getText();
        if (devName == null ||  devName.equals("")) {
            String message = "Need to select device";
            updateStatus(message, false);
            return;
        }

        // Stored in the field as a side effect, before it is known to be valid.
        platformPkgRep = platformPackageRepositoryTextBox.getText();
        if (platformPkgRep == null ||  platformPkgRep.equals("")) {
            String message = "Need to specify platform repository location";
            updateStatus(message, false);
            return;
        }

        File file = new File(platformPkgRep);
        if (file.exists() == false) {
            String message = "Repository " + platformPkgRep + " does not exist. Select a valid repository.";
            updateStatus(message, false);
            return;
        }

        platformName = platformPackageTextBox.getText();
        if (platformName == null ||  platformName.equals("")) {
            String message = "Need to enter platform package name";
            updateStatus(message, false);
            return;
        }

        /* Invalid platform package name */
        if (platformName.endsWith(".")) {
            String message = "Package name cannot end with a period. Enter valid platform package name";
            updateStatus(message, false);
            return;
        }

        // The package name's dots become directories, for example repository "/r" and name "a.b"
        // give "/r/a/b/Platform.xdc".
        String pkgPath = platformPkgRep + "/" + platformName.replace('.', '/');
        file = new File(pkgPath + "/" + "Platform.xdc");

        if (file.exists()) {
            String message = "Platform package \'" + platformName + "\' exists in repository " +  platformPkgRep;
            // An existing package is only a warning; the page stays complete so the user can still
            // go on.
            updateStatus(message, true);
            return;
        }
        
        updateStatus(null, true);        
    }    

    /**
     * Provides context sensitive help for the platform wizard.
     */
    @Override
    public void performHelp() {
        // Opens help using the wizard's fixed context id.
        PlatformUI.getWorkbench().getHelpSystem().displayHelp("org.eclipse.rtsc.xdctools.ui.cdt.platform_wizard_help");
    }
}
