/*
 * Runs from the command line either a platform wizard or a round of queries against the RTSC utils
 * server, chosen by the first argument. The wizard branch makes its own display and prints whether
 * the dialog finished. The server branch turns the arguments into enum values, asks for a target
 * and then for everything a build needs for that target, and prints the answers. Any other
 * arguments print usage and exit with status 2.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.example;

import com.ti.common.core.ICommonTypes;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCUtilsServer3;
import org.eclipse.rtsc.xdctools.ui.cdt.RTSCUtilsServerFactory;
import org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform.EditPlatformWizard;
import org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform.NewPlatformWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Does the host's part, and no more: "new" and "edit" open the New or Edit Platform wizard,
 * "server PRODUCT FAMILY VARIANT TOOLCHAIN ENDIANNESS ELF [DEVICE]" asks the utils server what a
 * managed build asks.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exactly one argument is required here, so "new extra" falls through to the usage branch.
        if (args.length == 1 && (args[0].equals("new") || args[0].equals("edit"))) {
            Display display = new Display();
            WizardDialog dialog = new WizardDialog(new Shell(display),
                    args[0].equals("new") ? new NewPlatformWizard() : new EditPlatformWizard());
            System.out.println(dialog.open() == WizardDialog.OK ? "Finished" : "Cancelled");
            display.dispose();
        } else if (args.length >= 7 && args[0].equals("server")) {
            // The cast requires the factory's server to implement IRTSCUtilsServer3. init() runs
            // before any query, as the server interfaces require.
            IRTSCUtilsServer3 server = (IRTSCUtilsServer3) new RTSCUtilsServerFactory().create();
            server.init();
            // The product folder is made absolute, so a relative argument resolves against the
            // working directory.
            IPath product = new Path(new File(args[1]).getAbsolutePath());
            List<IPath> repositories = server.getRTSCPackageRepositories(product);
            // Each enum argument must match a constant name exactly, or valueOf throws
            // IllegalArgumentException. ELF is true only for "true" in any letter case, DEVICE is
            // null when the eighth argument is missing, and the attributes go in empty.
            String target = server.getRtscTarget(ICommonTypes.DeviceFamily.valueOf(args[2]),
                    ICommonTypes.DeviceVariant.valueOf(args[3]), args.length > 7 ? args[7] : null,
                    new HashMap<String, String>(), ICommonTypes.ToolChain.valueOf(args[4]),
                    ICommonTypes.Endianness.valueOf(args[5]), Boolean.parseBoolean(args[6]));
            // LinkedHashMap prints the answers in insertion order. The one repository list and
            // target found above feed every later query.
            Map<String, Object> answers = new LinkedHashMap<String, Object>();
            answers.put("product", server.getRTSCProductName(product) + " " + server.getRTSCProductVersion(product));
            answers.put("repositories", repositories);
            answers.put("target", target);
            answers.put("platforms", server.getRTSCPlatforms(product, target, repositories, null));
            answers.put("default platform", server.getDefaultRTSCPlatform(product, repositories, target));
            answers.put("build profiles", server.getRTSCBuildProfiles(product, repositories, target));
            answers.put("product platforms", server.getRTSCPlatforms(product, repositories));
            answers.forEach((k, v) -> System.out.println(k + ": " + v));
        } else {
            System.err.println("usage: new | edit | server PRODUCT FAMILY VARIANT TOOLCHAIN ENDIANNESS ELF [DEVICE]");
            System.exit(2);
        }
    }
}
