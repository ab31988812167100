/*
 * Collects a platform's package name, repository, catalog and device on a start page, and its
 * clock, memory map, caches and memory choices on a DevicePage, then writes a three-file XDC
 * platform package on Finish. performFinish turns the dotted package name into a folder under the
 * chosen repository and writes package.xdc, then the Platform.xdc that platformSpec builds, then
 * the fixed Platform.xs. The generated Platform.xdc declares a generic platform instance named
 * CPU, and every Platform.xs function forwards to this.CPU, so both files must keep that name in
 * step.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard that writes a platform package from its start page and the DevicePage that follows
 * it: package.xdc, Platform.xdc and Platform.xs in the start page's repository.
 */
public class PlatformWizard extends Wizard implements INewWizard {

    private final IPlatformWizardStartPage startPage;
    private String userRepo = System.getProperty("user.home") + "/myRepository/packages";

    private static final String PLATFORM_XS =
        "/* Forwards IPlatform's functions to the CPU instance. */\n\n"
        + "function getCpuDataSheet(cpuId) { return this.CPU.getCpuDataSheet(cpuId); }\n"
        + "function getCreateArgs() { return this.CPU.getCreateArgs(); }\n"
        + "function getExeContext(prog) { return this.CPU.getExeContext(prog); }\n"
        + "function getExecCmd(prog, packName) { return this.CPU.getExecCmd(prog, packName); }\n"
        + "function getLinkTemplate(prog) { return this.CPU.getLinkTemplate(prog); }\n";

    public PlatformWizard(IPlatformWizardStartPage startPage, String title) {
        this.startPage = startPage;
        setWindowTitle(title);
        setNeedsProgressMonitor(true);
        setHelpAvailable(true);
        // Only the start page is added, so Next and Back are forced on for the device page that
        // the start page leads to.
        setForcePreviousAndNextButtons(true);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

    @Override
    public void addPages() {
        addPage(startPage);
    }

    /** The platform repository, first <user.home>/myRepository/packages. */
    public String getUserRepo() {
        return userRepo;
    }

    public void setUserRepo(String userRepo) {
        this.userRepo = userRepo;
    }

    /** Finishing takes the device page's values, so only a complete device page on show finishes. */
    @Override
    public boolean canFinish() {
        DevicePage page = startPage.getDevicePage();
        // Comparing with the current page keeps Finish disabled while the start page is showing,
        // even if the device page already reports itself complete.
        return page != null && page.isPageComplete() && getContainer().getCurrentPage() == page;
    }

    @Override
    public boolean performFinish() {
        DevicePage page = startPage.getDevicePage();
        String name = startPage.getPlatformPackageName();
        // Package "a.board" in repository R goes to R/a/board; an existing folder is reused and
        // files already in it are overwritten.
        File dir = new File(startPage.getPlatformPackageRepository(), name.replace('.', '/'));
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create " + dir);
            }
            Files.writeString(new File(dir, "package.xdc").toPath(), "package " + name + " {\n    module Platform;\n}\n");
            Files.writeString(new File(dir, "Platform.xdc").toPath(), platformSpec(page));
            Files.writeString(new File(dir, "Platform.xs").toPath(), PLATFORM_XS);
        } catch (IOException e) {
            // The files are written one by one, so a failure can leave the earlier ones in place;
            // returning false keeps the wizard open with the message shown on the device page.
            page.setErrorMessage("Can't write platform package '" + name + "': " + e.getMessage());
            return false;
        }
        return true;
    }

    private String platformSpec(DevicePage page) {
        StringBuilder s = new StringBuilder("metaonly module Platform inherits xdc.platform.IPlatform {\n");
        s.append("    config ti.platforms.generic.Platform.Instance CPU = ti.platforms.generic.Platform.create(\"CPU\", {\n");
        s.append("        clockRate: ").append(page.getClock()).append(", catalogName: ").append(quote(startPage.getCatalogName()));
        s.append(", deviceName: ").append(quote(startPage.getDeviceName())).append(",\n");
        // The check box chooses which config of the create call receives the rows, each written as
        // ["NAME", {name: "NAME", base: B, len: L, ...}].
        s.append(page.isCustomMemoryMap() ? "        customMemoryMap: [\n" : "        externalMemoryMap: [\n");
        for (EditableTableItem m : page.getMemorySections()) {
            s.append("            [").append(quote(m.name)).append(", {name: ").append(quote(m.name));
            // base and len are appended unquoted, so they must already be numeric literals, such
            // as the 0x-prefixed text MemorySection keeps.
            s.append(", base: ").append(m.base).append(", len: ").append(m.len);
            // space and access are indices into DevicePage.SPACES and ACCESSES; null or a negative
            // index leaves the field out.
            if (m.space != null && m.space >= 0) {
                s.append(", space: ").append(quote(DevicePage.SPACES[m.space]));
            }
            if (m.access != null && m.access >= 0) {
                s.append(", access: ").append(quote(DevicePage.ACCESSES[m.access]));
            }
            s.append("}],\n");
        }
        s.append("        ],\n");
        for (Map.Entry<String, String> c : page.getCacheMap().entrySet()) {
            // Each cache setting becomes a field of the create call's parameters, its name
            // unquoted and its value quoted.
            s.append("        ").append(c.getKey()).append(": ").append(quote(c.getValue())).append(",\n");
        }
        s.append("    });\ninstance:\n");
        s.append("    override config string codeMemory = ").append(quote(page.getCodeMemory())).append(";\n");
        s.append("    override config string dataMemory = ").append(quote(page.getDataMemory())).append(";\n");
        s.append("    override config string stackMemory = ").append(quote(page.getStackMemory())).append(";\n");
        return s.append("}\n").toString();
    }

    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added; a"b\c becomes "a\"b\\c".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
