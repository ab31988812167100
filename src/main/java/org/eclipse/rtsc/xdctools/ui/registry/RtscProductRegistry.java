/*
 * Loads the target table once, when the singleton is created, and answers which target fits a set
 * of properties. getRtscTarget walks the targets in file order and keeps those whose attributes
 * agree with the properties. When any search location is given, it also requires the target's
 * package to be installed. The first target left is returned.
 */
package org.eclipse.rtsc.xdctools.ui.registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;

/**
 * The RTSC targets known to the plug-in, read from targets.txt beside this class: one target a
 * line, then its attributes as key=value.
 */
public class RtscProductRegistry {

    private static final RtscProductRegistry INSTANCE = new RtscProductRegistry();

    /**
     * LinkedHashMap keeps file order, which decides between matches; a repeated target name takes
     * the later line's attributes but keeps its first position.
     */
    private final Map<String, Map<String, String>> targets = new LinkedHashMap<String, Map<String, String>>();

    private RtscProductRegistry() {
        // A read failure is logged and leaves whatever lines were read, possibly none, in which
        // case every lookup answers "".
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("targets.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                // A blank line splits to one empty word and is skipped like a "#" line; split with
                // limit 2 keeps later '=' signs in the value, so "x=y=z" maps x to "y=z".
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                Map<String, String> attributes = new HashMap<String, String>();
                for (int i = 1; i < words.length; i++) {
                    String[] kv = words[i].split("=", 2);
                    attributes.put(kv[0], kv[1]);
                }
                targets.put(words[0], attributes);
            }
        } catch (IOException e) {
            XDCLogger.LogException(e);
        }
    }

    public static RtscProductRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The first target that agrees exactly with every non-null property whose key it declares;
     * where a product path or repositories are given, only a target whose package is available
     * there or in the highest XDCtools, where the target lookups read it. "" where none agrees.
     */
    public String getRtscTarget(IPath productPath, List<IPath> packageRepositories, Map<String, String> properties) {
        List<IPath> repositories = null;
        // With both arguments null there is no availability check at all; otherwise the list holds
        // the given repositories plus the XDCtools packages folder, and isAvailable adds the
        // product's own repositories.
        if (productPath != null || packageRepositories != null) {
            repositories = new ArrayList<IPath>();
            if (packageRepositories != null) {
                repositories.addAll(packageRepositories);
            }
            IPath xdcRoot = RTSCPreferenceProvider.INSTANCE.getXDCToolLocation();
            if (xdcRoot != null) {
                repositories.add(xdcRoot.append("packages"));
            }
        }
        for (Map.Entry<String, Map<String, String>> target : targets.entrySet()) {
            if (agrees(target.getValue(), properties)
                    && (repositories == null || isAvailable(target.getKey(), productPath, repositories))) {
                return target.getKey();
            }
        }
        return "";
    }

    private static boolean agrees(Map<String, String> attributes, Map<String, String> properties) {
        // Keys the target doesn't declare and null values are ignored, so an empty property map
        // agrees with every target and {device: ..., foo: bar} is judged on device alone.
        for (Map.Entry<String, String> p : properties.entrySet()) {
            if (p.getValue() != null && attributes.containsKey(p.getKey())
                    && !attributes.get(p.getKey()).equals(p.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAvailable(String target, IPath productPath, List<IPath> packageRepositories) {
        try {
            // The package is the name up to its last dot, so "ti.targets.elf.C66" is looked up as
            // "ti.targets.elf"; a product path that isn't a folder counts as unavailable, and the
            // search moves on to the next target.
            return XDCUtils.isPackageAvailable(target.substring(0, target.lastIndexOf('.')), productPath,
                    packageRepositories);
        } catch (IOException e) {
            XDCLogger.getLogger().warning(e.getMessage());
            return false;
        }
    }
}
