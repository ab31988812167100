// Stand-in for the tools' spec reader: reads .xdc spec files for the plug-in's own code.
package xdc.services.spec;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import xdc.services.global.Env;

/** A snapshot view of the packages on xdc.path and under xdc.root/packages. */
public class BrowserSession {
    private final List<String> repos = new ArrayList<>();
    private final String root;
    private final Map<String, Pkg> cache = new HashMap<>();

    public BrowserSession(Env env) {
        String path = env.getProperty("xdc.path");
        if (path != null) {
            for (String r : path.split(";")) {
                if (!r.isBlank()) {
                    repos.add(r);
                }
            }
        }
        root = env.getProperty("xdc.root");
    }

    /** Package name to repository, for every package under the xdc.path repositories. */
    public Map<String, String> scanRepositories() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String r : repos) {
            Path base = Paths.get(r);
            if (!Files.isDirectory(base)) {
                continue;
            }
            try (Stream<Path> s = Files.walk(base)) {
                s.filter(p -> !p.equals(base) && Files.isRegularFile(p.resolve("package.xdc"))).sorted()
                        .forEach(p -> m.putIfAbsent(
                                base.relativize(p).toString().replace(File.separatorChar, '.'), r));
            } catch (IOException | UncheckedIOException e) {
                throw new IllegalStateException(r + ": " + e, e);
            }
        }
        return m;
    }

    /** The named package, or null where no repository holds it. */
    public Pkg findPkg(String name) {
        if (cache.containsKey(name)) {
            return cache.get(name);
        }
        String rel = name.replace('.', '/') + "/package.xdc";
        File f = null;
        for (String r : repos) {
            if (f == null && new File(r, rel).isFile()) {
                f = new File(r, rel);
            }
        }
        if (f == null && root != null && new File(root, "packages/" + rel).isFile()) {
            f = new File(root, "packages/" + rel);
        }
        Pkg p = f == null ? null : SpecParser.readPkg(this, f);
        cache.put(name, p);
        return p;
    }
}
