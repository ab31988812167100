/*
 * Opens the new-platform and edit-platform wizards in non-blocking WizardDialogs on the default
 * Display and drives their SWT controls by firing Selection and Modify events by hand. It then
 * reads the written Platform.xdc back through XDCUtils, Reflect and MemorySection to check what
 * was saved. setUp gives each test a fresh temporary repository. The platform helper writes spec
 * packages into it ahead of the edit tests, and editDialog opens the edit wizard on one of them.
 * Controls are found by type and position with find, so the indices used depend on the order in
 * which the pages create their widgets, and modal dialogs are answered by runnables queued with
 * asyncExec before the button that opens them is pressed.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rtsc.xdctools.ui.cdt.reflect.PackageSearch;
import org.eclipse.rtsc.xdctools.ui.properties.RTSCPropertiesCache;
import org.eclipse.rtsc.xdctools.ui.reflect.Module;
import org.eclipse.rtsc.xdctools.ui.reflect.Reflect;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xdc.services.spec.BrowserSession;

/** Drives the platform wizards in a WizardDialog, as the host opens them. */
public class PlatformWizardTest {

    /**
     * Resolved against the working directory, so the folder is only found when the tests run from
     * the folder that holds stubs; it is the tools root handed to getBrowserSession together with
     * the repository path.
     */
    private static final String XDCTOOLS = new File("stubs/ti/xdctools_3_25_00_48").getAbsolutePath();
    /**
     * Display.getDefault makes the thread that creates the display its UI thread, so every test
     * has to run on that same thread for the SWT calls below to work.
     */
    private static final Display display = Display.getDefault();

    /**
     * JUnit makes a new temporary root before each test and deletes it afterwards, so no
     * repository content carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The user repository given to every wizard here, and the repository the platforms are read
     * back from.
     */
    private File repo;

    /**
     * Exposes the protected Next, Back and Finish handlers. setBlockOnOpen(false) has to come
     * before open(), or open would run its own event loop until the dialog closed and the
     * constructor would never return to the test.
     */
    static class Dialog extends WizardDialog {
        Dialog(IWizard wizard) {
            super(new Shell(display), wizard);
            setBlockOnOpen(false);
            open();
        }

        /**
         * These call the handlers directly, so they run whether or not the matching button is
         * enabled at the time.
         */
        void next() {
            nextPressed();
        }

        void back() {
            backPressed();
        }

        void finish() {
            finishPressed();
        }
    }

    @Before
    public void setUp() throws Exception {
        // A JVM-wide property, so it is set again before every test, ahead of any wizard being
        // made.
        System.setProperty("rtsc.products", new File("stubs/ti/bios_6_35_01_29").getAbsolutePath());
        // Created under the fresh temporary root, so repo starts empty in every test.
        repo = tmp.newFolder("repo");
    }

    /**
     * Runs readAndDispatch until the queue is empty, fifty times over, so events posted while
     * earlier ones were being handled also get dispatched; it never sleeps, so nothing queued
     * after these rounds is waited for.
     */
    private static void spin() {
        for (int i = 0; i < 50; i++) {
            while (display.readAndDispatch()) {
            }
        }
    }

    /**
     * Depth-first, the root before its children and the children in getChildren order; callers
     * index the result, so get(1) is the second matching control in that order.
     */
    private static <T extends Control> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control c : ((Composite) root).getChildren()) {
                found.addAll(find(c, type));
            }
        }
        return found;
    }

    /**
     * Combo.select sends no events, so the Selection and Modify listeners are fired by hand, in
     * that order; an item not in the list gives index -1, which select ignores, yet both events
     * are still sent.
     */
    private static void select(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
        combo.notifyListeners(SWT.Modify, new Event());
    }

    /**
     * Mnemonic ampersands are stripped before comparing, so "&Add" matches "Add". The first match
     * in find order wins, and notifyListeners runs the listeners even for a disabled button. When
     * a listener opens a modal dialog, this call only returns once that dialog has closed.
     */
    private static void press(Control root, String text) {
        for (Button b : find(root, Button.class)) {
            if (b.getText().replace("&", "").equals(text)) {
                b.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * The first shell whose title matches exactly, or null; given null, find returns an empty
     * list, so press then fails with "No button".
     */
    private static Shell shell(String title) {
        return Arrays.stream(display.getShells()).filter(s -> s.getText().equals(title)).findFirst().orElse(null);
    }

    /**
     * Writes package.xdc and Platform.xdc under the package path; "my.custom", for example, goes
     * to repo/my/custom. The CPU is a generic create("CPU", ...) call whose memory map config is
     * named by map and holds entries as raw spec text between brackets, with l2Mode "0k", code and
     * data memory DDR3 and stack memory L2SRAM.
     */
    private void platform(String pkg, String device, int clock, String map, String entries) throws Exception {
        File dir = new File(repo, pkg.replace('.', '/'));
        dir.mkdirs();
        Files.writeString(new File(dir, "package.xdc").toPath(), "package " + pkg + " { module Platform; }");
        Files.writeString(new File(dir, "Platform.xdc").toPath(), "metaonly module Platform inherits xdc.platform.IPlatform {\n"
                + "config ti.platforms.generic.Platform.Instance CPU = ti.platforms.generic.Platform.create(\"CPU\", {clockRate: "
                + clock + ", catalogName: \"ti.catalog.c6000\", deviceName: \"" + device + "\", " + map + ": [" + entries
                + "], l2Mode: \"0k\"});\ninstance:\noverride config string codeMemory = \"DDR3\";\n"
                + "override config string dataMemory = \"DDR3\";\noverride config string stackMemory = \"L2SRAM\";\n}\n");
    }

    /** The CPU parameters of the platform package in the repository, as the spec reader reads them. */
    private Object readCpu(String pkg) {
        return XDCUtils.getPlatformCpuParams(XDCUtils.getBrowserSession(XDCTOOLS, repo.getPath()), pkg);
    }

    @Test
    public void newPlatformWizardWritesThePackage() throws Exception {
        NewPlatformWizard wizard = new NewPlatformWizard();
        wizard.setUserRepo(repo.getPath());
        Dialog dialog = new Dialog(wizard);
        NewPlatformPage page = (NewPlatformPage) dialog.getCurrentPage();
        Control c = page.getControl();
        List<Combo> combos = find(c, Combo.class);
        // Only c6000 is expected as a family, and the page keeps prompting until one is chosen.
        assertEquals(Arrays.asList("c6000"), Arrays.asList(combos.get(0).getItems()));
        assertEquals("Need to specify device family", page.getMessage());
        select(combos.get(0), "c6000");
        // Choosing the family fills the second combo with that family's devices.
        assertEquals(Arrays.asList("TMS320C6670", "TMS320C6678"), Arrays.asList(combos.get(1).getItems()));
        select(combos.get(1), "TMS320C6678");
        Text name = find(c, Text.class).get(0);
        // A name ending in a dot keeps the page incomplete; "my.board" completes it.
        name.setText("my.");
        assertFalse(page.isPageComplete());
        name.setText("my.board");
        assertTrue(page.isPageComplete());

        dialog.next();
        DevicePage dp = page.getDevicePage();
        assertEquals(dp, dialog.getCurrentPage());
        Control d = dp.getControl();
        // The first table is expected to hold two rows for the chosen device.
        assertEquals(2, find(d, Table.class).get(0).getItemCount());
        List<Text> texts = find(d, Text.class);
        // The first Text is the clock rate, read back below as 1000, and a non-numeric value keeps
        // the page incomplete; the last Text ends up as l2Mode in the CPU's cache map.
        texts.get(0).setText("fast");
        assertFalse(dp.isPageComplete());
        texts.get(0).setText("1000");
        texts.get(texts.size() - 1).setText("32k");
        // Add appends a row to the second table, which is then edited by calling the cell modifier
        // directly, since no cell editor is opened here. The length is never set, so it reads back
        // as 0x00000000, and access index 1 is expected back as RW.
        press(d, "Add");
        Table table = find(d, Table.class).get(1);
        dp.sectionViewer.getCellModifier().modify(table.getItem(0), "name", "DDR3");
        dp.sectionViewer.getCellModifier().modify(table.getItem(0), "base", "0x80000000");
        dp.sectionViewer.getCellModifier().modify(table.getItem(0), "access", 1);
        List<Combo> sections = find(d, Combo.class);
        // The section combos offer the device's sections plus the added DDR3. The third combo is
        // the stack memory, read back below as stackMemory=L2SRAM, and the page stays incomplete
        // until all three are chosen.
        assertEquals(Arrays.asList("L2SRAM", "MSMCSRAM", "DDR3"), Arrays.asList(sections.get(0).getItems()));
        select(sections.get(0), "DDR3");
        select(sections.get(1), "DDR3");
        assertFalse(dp.isPageComplete());
        select(sections.get(2), "L2SRAM");
        assertTrue(dp.isPageComplete());

        // Back then Next must reuse the same DevicePage, so the clock Text still holds "1000".
        dialog.back();
        dialog.next();
        assertEquals(dp, page.getDevicePage());
        assertEquals("1000", texts.get(0).getText());
        assertTrue(wizard.canFinish());

        // A repository that can't be written keeps the wizard open with an error.
        File blocker = new File(repo, "my");
        // A plain file named my occupies the place where the package folder my/board must go. The
        // first Finish is expected to fail, set an error on the device page and leave the dialog
        // open. Once the file is removed, a second Finish closes the dialog, so getShell returns
        // null.
        blocker.createNewFile();
        dialog.finish();
        assertNotNull(dp.getErrorMessage());
        assertNotNull(dialog.getShell());
        blocker.delete();
        dialog.finish();
        assertNull(dialog.getShell());

        Object cpu = readCpu("my.board");
        XDCUtils.DeviceInfo info = XDCUtils.getExeContextParams(cpu);
        assertEquals("ti.catalog.c6000/TMS320C6678/1000", info.catalog + "/" + info.device + "/" + info.clock);
        assertEquals("32k", info.cacheMap.get("l2Mode"));
        // The first externalMemoryMap element as a MemorySection, with base and length expected as
        // eight-digit hex.
        MemorySection ms = MemorySection.getMemorySection(Reflect.getArrayElem(Reflect.getProperty(cpu, "externalMemoryMap"), 0));
        assertEquals("DDR3 0x80000000 0x00000000 code/data RW", ms.name + " " + ms.base + " " + ms.len + " " + ms.space + " " + ms.access);
        // cfgs[3] depends on the order of the configs in the written Platform module, where the
        // fourth is expected to be stackMemory.
        Object[] cfgs = Reflect.getModuleConfigs(new Module(XDCUtils.getBrowserSession(XDCTOOLS, repo.getPath()), "my.board.Platform"));
        assertEquals("stackMemory=L2SRAM", Reflect.getConfigName(cfgs[3]) + "=" + Reflect.getConfigInit(cfgs[3]));
        // findPlatforms is expected to see my.board as the only platform in the repository.
        assertEquals(Arrays.asList("my.board"), RTSCPropertiesCache.findPlatforms(Arrays.asList(new Path(repo.getPath()))));

        // The package now exists: a warning, and the page still completes.
        dialog = new Dialog(new NewPlatformWizard());
        ((NewPlatformWizard) dialog.getCurrentPage().getWizard()).setUserRepo(repo.getPath());
        // setUserRepo runs only after this dialog has opened, so the second Text is also set to
        // the repository by hand before the message is checked.
        page = (NewPlatformPage) dialog.getCurrentPage();
        find(page.getControl(), Text.class).get(1).setText(repo.getPath());
        combos = find(page.getControl(), Combo.class);
        select(combos.get(0), "c6000");
        select(combos.get(1), "TMS320C6670");
        find(page.getControl(), Text.class).get(0).setText("my.board");
        // An existing package only warns; the page stays complete.
        assertEquals("Platform package 'my.board' exists in repository " + repo.getPath(), page.getMessage());
        assertTrue(page.isPageComplete());
        // Closes without Finish, so my.board is left as written above.
        dialog.close();
    }

    /**
     * Each call makes a new edit wizard. spin lets events queued while the dialog opened run
     * before the first combo, the platform list, is set to pkg.
     */
    private Dialog editDialog(String pkg) {
        EditPlatformWizard wizard = new EditPlatformWizard();
        wizard.setUserRepo(repo.getPath());
        Dialog dialog = new Dialog(wizard);
        spin();
        select(find(dialog.getCurrentPage().getControl(), Combo.class).get(0), pkg);
        return dialog;
    }

    @Test
    public void editPlatformWizardRewritesThePackage() throws Exception {
        // A memory map entry as spec text: the key and then the section record. replace("DDR3",
        // "SRAM") changes both key and name, so my.custom's map holds SRAM and then DDR3.
        // my.broken's only entry has neither name nor len.
        String ddr = "[\"DDR3\", {name: \"DDR3\", base: 0x80000000, len: 0x20000000, space: \"code/data\", access: \"RWX\"}]";
        platform("ti.platforms.evm6678", "TMS320C6678", 1000, "externalMemoryMap", ddr);
        platform("my.custom", "TMS320C6670", 600, "customMemoryMap", ddr.replace("DDR3", "SRAM") + ", " + ddr);
        platform("my.broken", "TMS320C6670", 600, "externalMemoryMap", "[\"DDR3\", {base: 0x80000000}]");

        Dialog dialog = editDialog("my.broken");
        EditPlatformPage page = (EditPlatformPage) dialog.getCurrentPage();
        // The platform list is expected in name order, not in the order the packages were written.
        assertEquals(Arrays.asList("my.broken", "my.custom", "ti.platforms.evm6678"),
                Arrays.asList(find(page.getControl(), Combo.class).get(0).getItems()));
        // my.broken is expected to be rejected with "Invalid platform"; its entry lacks len, which
        // getMemorySection turns into null, as the last test checks.
        assertEquals("Invalid platform", page.getMessage());
        assertFalse(page.isPageComplete());
        select(find(page.getControl(), Combo.class).get(0), "ti.platforms.evm6678");
        // The second combo shows the CPU instance name, the first argument of create in the spec.
        assertEquals("CPU", find(page.getControl(), Combo.class).get(1).getText());
        assertTrue(page.isPageComplete());

        dialog.next();
        DevicePage dp = page.getDevicePage();
        List<Text> texts = find(dp.getControl(), Text.class);
        // The clock and the stack memory are loaded from the spec exactly as the helper wrote
        // them.
        assertEquals("1000", texts.get(0).getText());
        assertEquals("L2SRAM", find(dp.getControl(), Combo.class).get(2).getText());
        assertTrue(dp.isPageComplete());
        // The edit survives Back and Next and is written on Finish, so readCpu then sees 1250.
        texts.get(0).setText("1250");
        dialog.back();
        dialog.next();
        assertEquals("1250", texts.get(0).getText());
        dialog.finish();
        assertNull(dialog.getShell());
        assertEquals("1250", XDCUtils.getExeContextParams(readCpu("ti.platforms.evm6678")).clock);

        // customMemoryMap is read, and written back, as such.
        dialog = editDialog("my.custom");
        dialog.next();
        // The current page is the DevicePage, so its previous page is the EditPlatformPage that
        // owns it.
        dp = ((EditPlatformPage) dialog.getCurrentPage().getPreviousPage()).getDevicePage();
        // my.custom is expected to load as a custom map with both of its sections.
        assertTrue(dp.isCustomMemoryMap());
        assertEquals(2, dp.getMemorySections().size());
        dialog.finish();
        Object cpu = readCpu("my.custom");
        // After Finish the sections stay under customMemoryMap, and no externalMemoryMap is
        // written.
        assertNull(Reflect.getProperty(cpu, "externalMemoryMap"));
        assertEquals(2, Reflect.getArrayLength(Reflect.getProperty(cpu, "customMemoryMap")));

        // A platform read after my.custom, whose core is no generic instance, keeps its external map.
        File dir = new File(repo, "my/cpu");
        // my.cpu's CPU is a plain IExeContext.Cpu record, and its external map is a separate
        // Platform config, unlike the helper's packages.
        dir.mkdirs();
        Files.writeString(new File(dir, "package.xdc").toPath(), "package my.cpu { module Platform; }");
        Files.writeString(new File(dir, "Platform.xdc").toPath(), "metaonly module Platform inherits xdc.platform.IPlatform {\n"
                + "config xdc.platform.IExeContext.Cpu CPU = {clockRate: 1000, catalogName: \"ti.catalog.c6000\", deviceName: \"TMS320C6678\"};\n"
                + "config xdc.platform.IPlatform.Memory externalMemoryMap[string] = [" + ddr + "];\ninstance:\n"
                + "override config string codeMemory = \"DDR3\";\noverride config string dataMemory = \"DDR3\";\n"
                + "override config string stackMemory = \"DDR3\";\n}\n");
        // Loading my.custom first and then choosing my.cpu in the same dialog checks that the
        // custom-map state does not carry into what Finish writes for my.cpu.
        dialog = editDialog("my.custom");
        select(find(dialog.getCurrentPage().getControl(), Combo.class).get(0), "my.cpu");
        dialog.next();
        dialog.finish();
        assertNull(dialog.getShell());
        assertNull(Reflect.getProperty(readCpu("my.cpu"), "customMemoryMap"));
    }

    @Test
    public void importTakesTheChosenPlatformsClockAndMemoryOnlyWhenConfirmed() throws Exception {
        String ddr = "[\"DDR3\", {name: \"DDR3\", base: 0x80000000, len: 0x20000000, space: \"code/data\", access: \"RWX\"}]";
        platform("ti.platforms.evm6678", "TMS320C6678", 1000, "externalMemoryMap", ddr);
        platform("my.custom", "TMS320C6670", 600, "customMemoryMap", ddr.replace("DDR3", "SRAM") + ", " + ddr);
        Dialog dialog = editDialog("ti.platforms.evm6678");
        dialog.next();
        DevicePage dp = (DevicePage) dialog.getCurrentPage();
        Text clock = find(dp.getControl(), Text.class).get(0);

        // No keeps the Select Platform dialog open; Cancel then changes nothing.
        String[] seen = new String[2];
        // press blocks while Select Platform is open, so this runnable is queued first and runs
        // inside that dialog's event loop. Pressing OK opens Confirm, and the next runnable
        // presses No inside Confirm's loop. Once Confirm closes and OK's handler returns, the
        // innermost runnable finds Select Platform still open and presses Cancel. seen is an array
        // because a lambda cannot assign a captured local variable.
        display.asyncExec(() -> {
            Shell select = shell("Select Platform");
            seen[0] = find(select, Combo.class).get(0).getText();
            display.asyncExec(() -> {
                display.asyncExec(() -> {
                    seen[1] = String.valueOf(select.isDisposed());
                    press(select, "Cancel");
                });
                press(shell("Confirm"), "No");
            });
            press(select, "OK");
        });
        press(dp.getControl(), "Import...");
        // The select dialog starts on the platform being edited, and it was not disposed after No.
        assertEquals("ti.platforms.evm6678", seen[0]);
        assertEquals("false", seen[1]);
        // Cancel after No leaves both the clock and the map kind unchanged.
        assertEquals("1000", clock.getText());
        assertFalse(dp.isCustomMemoryMap());

        // The same nesting: choose my.custom, press OK, then answer Yes in Confirm.
        display.asyncExec(() -> {
            Shell select = shell("Select Platform");
            select(find(select, Combo.class).get(0), "my.custom");
            display.asyncExec(() -> press(shell("Confirm"), "Yes"));
            press(select, "OK");
        });
        press(dp.getControl(), "Import...");
        // The clock, the map kind and the sections now come from my.custom, with SRAM first as in
        // its spec.
        assertEquals("600", clock.getText());
        assertTrue(dp.isCustomMemoryMap());
        assertEquals("SRAM", dp.getMemorySections().get(0).name);
        dialog.close();
    }

    @Test
    public void rulesTheWizardsRestOn() throws Exception {
        // PackageSearch follows the inherits chain across packages and goes down depth folders.
        File pkgs = tmp.newFolder("catalog");
        // A inherits ICpuDataSheet through IDev in the same package, and B reaches IDev from the
        // subpackage f1. C in f1.f2 inherits nothing, and D sits two folders down in g/h, where g
        // has no package.xdc.
        String[][] files = {
            { "x/cat/package.xdc", "package x.cat { interface IDev; module A; }" },
            { "x/cat/IDev.xdc", "interface IDev inherits xdc.platform.ICpuDataSheet {}" },
            { "x/cat/A.xdc", "module A inherits IDev {}" },
            { "x/cat/f1/package.xdc", "package x.cat.f1 { module B; }" },
            { "x/cat/f1/B.xdc", "module B inherits x.cat.IDev {}" },
            { "x/cat/f1/f2/package.xdc", "package x.cat.f1.f2 { module C; }" },
            { "x/cat/f1/f2/C.xdc", "module C {}" },
            { "x/cat/g/h/package.xdc", "package x.cat.g.h { module D; }" },
            { "x/cat/g/h/D.xdc", "module D inherits x.cat.IDev {}" } };
        for (String[] f : files) {
            File file = new File(pkgs, f[0]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), f[1]);
        }
        BrowserSession session = XDCUtils.getBrowserSession(XDCTOOLS, pkgs.getPath());
        PackageSearch search = new PackageSearch(session, "x.cat");
        // findModules is expected to return only x.cat.A, the one match inside x.cat itself.
        assertEquals(Arrays.asList("x.cat.A"), search.findModules("xdc.platform.ICpuDataSheet"));
        // With depth 1, f1 matches through B and f1.f2 is left out because C inherits nothing;
        // depth 2 also reaches g.h.
        assertEquals(Arrays.asList("x.cat", "x.cat.f1"), search.findPackages("xdc.platform.ICpuDataSheet", 1, null));
        assertEquals(Arrays.asList("x.cat", "x.cat.f1", "x.cat.g.h"), search.findPackages("xdc.platform.ICpuDataSheet", 2, null));

        // A memory map entry without base or len is no section.
        assertNull(MemorySection.getMemorySection(Arrays.asList("M", java.util.Map.of("base", 0L))));
        assertNull(MemorySection.getMemorySection(Arrays.asList("M", java.util.Map.of("len", 0L))));
    }
}
