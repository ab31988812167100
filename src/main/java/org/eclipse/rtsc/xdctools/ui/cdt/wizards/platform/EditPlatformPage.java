/*
 * Lets the user pick a platform package from a repository directory and one of its CPU cores, as
 * the first page of the platform wizard. createControl first resolves the newest XDCtools install,
 * the product search path and the wizard's user repository. It then builds the form and lists the
 * repository's platform packages, using a BrowserSession that is kept in a field. Picking a
 * package runs parsePlatform, which reads the package's Platform module configs into the core
 * list, a name-to-device-info map, memory sections and default memory names. dialogChanged checks
 * the inputs and resolves the chosen core's device info, and getNextPage hands all of that state
 * to a DevicePage.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.rtsc.xdctools.ui.reflect.Module;
import org.eclipse.rtsc.xdctools.ui.reflect.Reflect;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import xdc.services.global.Env;
import xdc.services.spec.BrowserSession;
import xdc.services.spec.Pkg;
import xdc.services.spec.Unit;

public class EditPlatformPage extends WizardPage implements IPlatformWizardStartPage {

    private Combo  platformComboBox                             = null;
    private Combo  cpuCoreComboBox                              = null;
    // widgets
    private Text   platformPackageRepositoryTextBox             = null;

    private String userRepo                                     = null;
    private BrowserSession       browserSession                 = null;

    /**
     * Created lazily by getNextPage and reused until the inputs change.
     */
    private DevicePage             devicePage                      = null;
    /**
     * Canonical install directory of the highest available XDCtools version. Null means no tools
     * were found, which disables scanning, parsing and the next page.
     */
    private String xdcToolsLoc                                     = null;
    /**
     * Repository text as last read by dialogChanged. It is the first entry of the package path
     * built in getNextPage.
     */
    private String                 platformPkgRep                  = null;
    /**
     * Product repositories appended after the repository when packages are resolved.
     */
    private List<IPath> prodPath                                 = null;
    private String                 platformName                    = null;
    /**
     * True at start so the first getNextPage builds a DevicePage. Each combo selection sets it
     * again, so the next page is rebuilt from scratch rather than reused.
     */
    private boolean                devicePageInputChanged          = true;
    /**
     * Set when a package fails to load, so the next dialogChanged keeps the load warning instead
     * of replacing it. It is reset on that same call.
     */
    private boolean packageLoadingFailed                         = false;
    /**
     * True when the platform instance supplied a customMemoryMap rather than an externalMemoryMap.
     */
    private boolean customMemoryMap = false;

    private static final String PLATFORM = "Platform";
    private static final String EXT_MEM_MAP = "externalMemoryMap";
    private static final String CUSTOM_MEM_MAP = "customMemoryMap";

    // list of external memory sections obtained from the Platform.
    private ArrayList<MemorySection> extMemSectionList = new ArrayList<MemorySection>();
    private static final String CODE_MEMORY = "codeMemory";
    private static final String DATA_MEMORY = "dataMemory";
    private static final String STACK_MEMORY = "stackMemory";
    /**
     * Memory section names taken from the platform's codeMemory, dataMemory and stackMemory
     * configs. They are passed to the DevicePage as its initial choices.
     */
    private String initialCodeMemorySection = null;
    private String initialDataMemorySection = null;
    private String initialStackMemorySection = null;

    /**
     * Device info of the selected CPU core, looked up by dialogChanged. It stays null until a core
     * passes validation.
     */
    XDCUtils.DeviceInfo deviceInfo = null;
    
    /**
     * Maps each CPU core config name shown in the core combo to the device info read from it.
     */
    private HashMap <String,XDCUtils.DeviceInfo> devInfoMap = new HashMap<String,XDCUtils.DeviceInfo>();

    public EditPlatformPage() {
        super("");
        setTitle("Page 1 of 2- Basic Information");
    }

    /**
     * Returns null while no XDCtools install is known, so the wizard offers no next page. The
     * DevicePage gets its inputs again on every call, even when the page object is reused, and is
     * left incomplete until its own checks pass.
     */
    public IWizardPage getNextPage() {
        if (xdcToolsLoc == null) {
            return null;
        }
        // Package path order is the selected repository first, then the product repositories.
        List <IPath> pkgRep = new ArrayList<IPath>();
        pkgRep.add(new Path(platformPkgRep));
        if (prodPath != null) {
            pkgRep.addAll(prodPath);
        }

        if (devicePageInputChanged) {
            devicePage = new DevicePage();
        }
        
        devicePage.onEnterPage(xdcToolsLoc, XDCUtils
                        .constructXDCPath(pkgRep),
                        deviceInfo != null ? deviceInfo.catalog : null, deviceInfo != null ? deviceInfo.device : null,
                        deviceInfo != null ? deviceInfo.clock : null, extMemSectionList,
                        deviceInfo != null ? deviceInfo.cacheMap : null, initialCodeMemorySection,
                        initialDataMemorySection, initialStackMemorySection, customMemoryMap);

        devicePage.setWizard(this.getWizard());
        devicePage.setPageComplete(false);
        devicePageInputChanged = false;
        return devicePage;
    }

    public DevicePage getDevicePage() {
        return devicePage;
    }

    /**
     * Must run before any widget uses userRepo or xdcToolsLoc. Any failure is shown as an error
     * that marks the page incomplete, and is also logged.
     */
    private void init() {

        try {

            RTSCProductDescriptor firstTool = XDCToolDiscoveryManager.getTool(XDCToolDiscoveryManager.getHighestAvailableVersion());
            if (firstTool != null) {
                xdcToolsLoc = firstTool.getLocation().toFile().getCanonicalPath();
            }

            // Without configured products, the newest path list found by XDCUtils is used;
            // otherwise the preference's XDC path is used.
            if (RTSCPreferenceProvider.INSTANCE.getProducts().isEmpty()) {
                prodPath = XDCUtils.constructLatestPathList();
            } else {
                prodPath = RTSCPreferenceProvider.INSTANCE.getXDCPath();
            }

            userRepo = ((PlatformWizard) getWizard()).getUserRepo();
            // Creates the user repository directory if it is absent, so the existence check in
            // dialogChanged can pass for it.
            new File(userRepo).mkdirs();
        } catch (Exception e1) {
            updateStatus(e1.getMessage(), false);
            XDCLogger.LogException(e1);
        }
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent) {
        init();
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 3;
        layout.verticalSpacing = 20;

        Group g = new Group(container, SWT.NONE);
        GridLayout gl = new GridLayout(3, false);
        g.setText("Platform Package Details");
        g.setLayout(gl);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 3;
        data.grabExcessHorizontalSpace = true;
        g.setLayoutData(data);

        Label label = new Label(g, SWT.NONE);
        label.setText("&Platform Package Repository:");

        data = new GridData(SWT.FILL);
        data.horizontalSpan = 1;
        label.setLayoutData(data);
        
        platformPackageRepositoryTextBox = new Text(g, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);

        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 180;
        data.horizontalSpan = 1;
        platformPackageRepositoryTextBox.setLayoutData(data);
        // Start with the user repository held by the wizard
        platformPackageRepositoryTextBox.setText(userRepo);

        // Any change to the repository text, including the one made by handleBrowse, revalidates
        // the page.
        platformPackageRepositoryTextBox.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dialogChanged();
            }
        });

        Button button = new Button(g, SWT.PUSH);
        button.setText("Browse...");
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleBrowse("Platform Package Repository", platformPackageRepositoryTextBox);
            }
        });

        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 1;
        button.setLayoutData(data);

        label = new Label(g, SWT.NONE);
        label.setText("&Package Name:");

        platformComboBox = new Combo(g, SWT.READ_ONLY | SWT.DROP_DOWN);

        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        platformComboBox.setLayoutData(data);

        // Parsing runs before validation so the core combo and devInfoMap are filled when
        // dialogChanged reads them. A parse failure shows "Invalid platform" and marks the page
        // incomplete.
        platformComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                	devicePageInputChanged = true;
                	parsePlatform();
                	dialogChanged();
                } catch (Exception e2) {
                    updateStatus("Invalid platform", false);
                }
            }
        });

        label = new Label(g, SWT.NONE);
        label.setText("&CPU Core:");
        cpuCoreComboBox = new Combo(g, SWT.READ_ONLY | SWT.DROP_DOWN);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        cpuCoreComboBox.setLayoutData(data);
        cpuCoreComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	devicePageInputChanged = true;
                dialogChanged();
            }
        });

        setControl(container);
        // Runs after setControl, since it fills widgets created above and revalidates them at the
        // end.
        updatePlatforms();
    }

    /**
     * The platform combo is filled by a runnable posted to the SWT thread with asyncExec, so it
     * runs when the UI thread processes it. The scan itself therefore runs on the UI thread. The
     * early return still reaches the finally block, which shows the "no XDCtools" error.
     */
    private void updatePlatforms() {
        // Run this in a background thread
        try {
            if (xdcToolsLoc == null) {
                return;
            }
            getContainer().run(true, true, new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor) {
                    monitor.beginTask("Computing Platform List", 2);
                    monitor.subTask(""); //$NON-NLS-1$

                    final Display display = getShell().getDisplay();

                    monitor.worked(1);

                    // Update the UI in the SWT event thread
                    display.asyncExec(new Runnable() {
                        public void run() {
                        	
                            Set<String> platforms = getPlatforms(userRepo);
                            platformComboBox.removeAll();
                           
                            // Clearing the cores too drops cores of a platform from the previous
                            // repository.
                            cpuCoreComboBox.removeAll();

                            for (String p: platforms) {
                                platformComboBox.add(p);
                            }

                            monitor.worked(1);
                        }
                    });
                }
            });
        } catch (Exception e) {
            XDCLogger.LogException(e);
        } finally {
            dialogChanged();
        }
    }
    
    /**
     * Builds an XDC environment whose package path is only the given repository, with system
     * properties as defaults. The keys of the returned map are the package names found there.
     */
    private Map <String, String> getRepositoryMap(String repPath) {
        Properties props = new Properties(System.getProperties());
        props.setProperty("xdc.path", repPath); 
        props.setProperty("xdc.root", xdcToolsLoc); 
        Env env = new Env(props);
        BrowserSession session = new BrowserSession(env);
        return session.scanRepositories();
    }


    /**
     * Scans only the given repository, but resolves packages against the repository followed by
     * the product path, so that inherited interfaces can be found. The session is stored for
     * parsePlatform. The TreeSet returns the names sorted and without duplicates, even when
     * several units of one package match.
     */
    private Set<String> getPlatforms(String repoPath) {
        Set<String> list = new TreeSet<String>();
        Set<String> packageList = getRepositoryMap(repoPath).keySet();
        try {
            browserSession = XDCUtils.getBrowserSession(xdcToolsLoc, repoPath + ";" + XDCUtils.constructXDCPath(prodPath)); //$NON-NLS-1$
        } catch (Exception e) {
            XDCLogger.LogException(e);
        }
        for (String pkg : packageList) {
            Pkg pkgSpec = null;
            try {
                pkgSpec = browserSession.findPkg(pkg);
            } catch (Exception e) {
                // A package that cannot be loaded is skipped. It still leaves a warning, which
                // keeps the page complete.
                updateStatus("Can't load package '"+pkg + "'.", true);
                packageLoadingFailed = true;
                XDCLogger.getLogger().warning(e.getMessage());
            }
            if (pkgSpec == null) {
                continue;
            }
            List<Unit> els = pkgSpec.getChildren();
            for (Unit u : els) {
                // A package qualifies when any of its non-interface units lists
                // xdc.platform.IPlatform among its inherits.
                if (!u.isInter()) {
                    List<Unit> inherits = u.getInherits();
                    for (Unit u1 : inherits) {
                        if (u1.getQualName().equals("xdc.platform.IPlatform")) {
                            list.add(pkg);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Appends to extMemSectionList and does not clear it. A customMemoryMap takes precedence over
     * externalMemoryMap when both are set. Any element that cannot be turned into a MemorySection
     * aborts with an exception, which reaches the combo listener.
     */
    private void getMemoryMapFromPlatformInstanceParams(Object instanceParam) throws Exception {

        Object memArray = Reflect.getProperty(instanceParam, CUSTOM_MEM_MAP);
        this.customMemoryMap = false;
        if (memArray != null) {
        	this.customMemoryMap = true;
        } else {
            memArray = Reflect.getProperty(instanceParam, EXT_MEM_MAP);
        }
        
        
        if (memArray == null) {
            return;
        }
        for (int i = 0; i < Reflect.getArrayLength(memArray); i++) {
            MemorySection ms = MemorySection.getMemorySection(Reflect
                    .getArrayElem(memArray, i));
            if (ms == null) {
                throw new Exception("Invalid memory section");
            }
            extMemSectionList.add(ms);
        }

    }

    /**
     * Reads the CPU cores and memory settings of the platform selected in the
     * package combo box.
     *
     * @throws Exception
     */
    private void parsePlatform() throws Exception {

        // A local that shadows the field. The field is set only by dialogChanged.
        String platformName = platformComboBox.getText();
        
        // Resets the memory state first, so nothing from the previously selected platform is
        // carried over, even when parsing stops early.
        extMemSectionList.clear();
        initialCodeMemorySection = null;
        initialDataMemorySection = null;
        initialStackMemorySection = null;
        customMemoryMap = false;
        
        if (xdcToolsLoc == null) {
            return;
        }
        
        if (browserSession == null) {
            return;
        }

        // The platform module is the package's Platform module; for example, package "a.b" gives
        // module "a.b.Platform".
        Module m = new Module(browserSession, platformName + "."
                + PLATFORM);
        cpuCoreComboBox.removeAll();
        
        
        Object[] cfgs = Reflect.getModuleConfigs(m);
        for (int i = 0; i < cfgs.length; i++) {
            String configType = Reflect.getConfigTypeSig(cfgs[i]);
            String configName = Reflect.getConfigName(cfgs[i]);
            Object instanceParam = null;
            // For a generic platform instance, the second create argument holds the instance
            // parameters. Both the device info and the memory map are read from it.
            if (configType.equals("ti.platforms.generic.Platform.Instance")) {
            	Object params = Reflect.getConfigInit(cfgs[i]);
                Object args[] = Reflect.getCreateArgs(params);
                instanceParam = args[1];
                XDCUtils.DeviceInfo info = XDCUtils.getExeContextParams(instanceParam);
                if (info != null) {
                	getMemoryMapFromPlatformInstanceParams(instanceParam);
                	devInfoMap.put(configName, info);
                    cpuCoreComboBox.add(configName);
                }
            }
            // A plain CPU config gives device info directly from its initial value. The config
            // name, for example "CPU", becomes the combo entry and the devInfoMap key.
            if (configType.equals("xdc.platform.IExeContext.Cpu")) {
            	Object params = Reflect.getConfigInit(cfgs[i]);
                XDCUtils.DeviceInfo info = XDCUtils.getExeContextParams(params);
                if (info != null) {
                	devInfoMap.put(configName, info);
                    cpuCoreComboBox.add(configName);
                }
            }
            if (Reflect.getConfigName(cfgs[i]).equals(EXT_MEM_MAP)) {
                //compile the list of external memory sections
                Object memArray = Reflect.getConfigInit(cfgs[i]);
                
                // Unlike the instance path, elements that are not valid sections are skipped here
                // instead of failing.
                if (memArray == null) {
                    continue;
                }
                for (int j = 0; j < Reflect.getArrayLength(
                        memArray); j++) {
                    MemorySection ms = MemorySection
                            .getMemorySection(Reflect
                                    .getArrayElem(memArray, j));
                    if (ms != null) {
                        extMemSectionList.add(ms);
                    }
                }
            }
            // Every config's initial value is read, though only the three memory name configs use
            // it.
            Object s = Reflect.getConfigInit(cfgs[i]);
            if (Reflect.getConfigName(cfgs[i]).equals(CODE_MEMORY)) {
            	initialCodeMemorySection = s == null ? null : Reflect.getString(s);
            }
            if (Reflect.getConfigName(cfgs[i]).equals(DATA_MEMORY)) {
            	initialDataMemorySection = s == null ? null : Reflect.getString(s);
            }
            if (Reflect.getConfigName(cfgs[i]).equals(STACK_MEMORY)) {
            	initialStackMemorySection = s == null ? null : Reflect.getString(s);
            }
        }
        // Set the first CPU core as the default value
        cpuCoreComboBox.select(0);
    }

    /**
     * Uses a directory dialog to choose a new repository for the given text
     * field.
     */

    private void handleBrowse(String title, Text t) {
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setText(title);
        String revisedPath = dialog.open();
        // DirectoryDialog.open returns null on cancel. A chosen path also becomes the wizard's
        // user repository, and the platform list is rescanned from it.
        if (revisedPath != null && t.getText()!=revisedPath) {
            t.setText(revisedPath);
            userRepo = revisedPath;
            ((PlatformWizard)getWizard()).setUserRepo(revisedPath);
            updatePlatforms();
        }
    }
    

    public String getXdcToolsLoc() {
        return xdcToolsLoc;
    }

    /**
     * Joins only the product repositories, not the selected platform repository.
     */
    public String getXdcPath() {
        return XDCUtils.constructXDCPath(prodPath);
    }

    /**
     * Set by dialogChanged once a package is selected; null before that.
     */
    public String getPlatformPackageName() {
        return platformName;
    }

    public String getPlatformPackageRepository() {
        return platformPkgRep;
    }

    public String getCatalogName() {
        return deviceInfo != null ? deviceInfo.catalog : null;
    }

    public String getDeviceName() {
        return deviceInfo != null ? deviceInfo.device : null;
    }

    /**
     * A true flag shows the message as a warning and marks the page complete. A false flag shows
     * it as an error and blocks the page. Passing (null, true) clears the message.
     */
    private void updateStatus(String message, boolean complete) {
        setMessage(message, complete ? IMessageProvider.WARNING : IMessageProvider.ERROR);
        setPageComplete(complete);
    }

    /**
     * Checks run in order and the first failure sets the message and returns: tools, then
     * repository text, repository existence, package, trailing period and core. Only when all pass
     * is deviceInfo resolved from the core name.
     */
    private void dialogChanged() {

        if (xdcToolsLoc == null) {
            updateStatus("No XDCtools products are currently installed. Please " +
                         "install XDCtools before invoking this wizard.",
                         false);
            return;
        }

        platformPkgRep = platformPackageRepositoryTextBox.getText();

        if (platformPkgRep == null || platformPkgRep.equals("") ) {
            updateStatus("Need to specify platform repository location",
                    false);
            return;
        }

        if (!new File(platformPkgRep).exists()) {
            updateStatus("Repository "+platformPkgRep + " does not exist. Select a valid repository.",
                    false);
            return;
        }

        // Returns without touching the status, so the "Can't load package" warning from
        // getPlatforms stays visible once.
        if (packageLoadingFailed) {
            packageLoadingFailed = false;
            return;
        }
        
        platformName = platformComboBox.getText();

        if (platformName == null || platformName.equals("")) {
            updateStatus("Need to select platform package",
                    false);
            return;
        }
        
        if (platformName.endsWith(".")) {
            updateStatus("Package name cannot end with a period. Enter valid platform package name",
                    false);
            return;
        }

        String coreName = cpuCoreComboBox.getText();
        
        if (coreName == null || coreName.equals("")) {
            updateStatus("Need to select CPU core",
                    false);
            return;
        }
        
        deviceInfo = devInfoMap.get(coreName);
        
        updateStatus(null, true);
    }

    public void performHelp() {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(
                "org.eclipse.rtsc.xdctools.ui.cdt.platform_wizard_help"); //$NON-NLS-1$
    }
    
}
