/*
 * Exercises the RTSC utility servers against real products found under the folder named by the
 * rtsc.discovery.path system property: the BIOS product and an XDCtools packages folder given as
 * XDC. Each test gets a fresh server from RTSCUtilsServerFactory, initialised in setUp. Some tests
 * also build RTSCUtilsServer, RTSCUtilsServer2 or RTSCProductUtils to compare overloads. Tests
 * that add packages first copy BIOS into a TemporaryFolder, so their writes go only to temporary
 * copies.
 */
package org.eclipse.rtsc.xdctools.ui.cdt;

import static org.junit.Assert.*;

import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.DeviceVariant;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.ToolChain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCUtilsServer3;
import org.eclipse.rtsc.xdctools.ui.reflect.Module;
import org.eclipse.rtsc.xdctools.ui.registry.RtscProductRegistry;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTSCUtilsServerTest {

    private static final String C66 = "ti.targets.elf.C66", M3 = "ti.targets.arm.elf.M3",
            MSP = "ti.targets.msp430.elf.MSP430", EVM = "ti.platforms.evm6678";
    /**
     * Every path below is built from this folder, so the product folders named here must be
     * installed there.
     */
    private static final IPath TI = new Path(System.getProperty("rtsc.discovery.path"));
    private static final IPath BIOS = TI.append("bios_6_35_01_29");
    private static final List<IPath> XDC = List.of(TI.append("xdctools_3_25_00_48/packages"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IRTSCUtilsServer3 server;

    @Before
    public void setUp() throws Exception {
        server = (IRTSCUtilsServer3) new RTSCUtilsServerFactory().create();
        server.init();
    }

    /** A mutable map of key, value pairs (values may be null). */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        // HashMap allows the null values that the registry tests use to show null properties are
        // ignored.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static File write(File dir, String rel, String text) throws IOException {
        File f = new File(dir, rel);
        // Parents are created first, so a nested path such as packages/a/board/package.xdc can be
        // written in one call.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        // Recreates the folder tree file by file; Files.copy throws if a target file already
        // exists, so the destination must be fresh.
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
    }

    private static void addPlatform(File product, String pkg) throws IOException {
        // The package name is the relative folder with '/' turned into '.', and its single unit
        // inherits xdc.platform.IPlatform, which is what RTSCPropertiesCache.findPlatforms looks
        // for.
        write(product, "packages/" + pkg + "/package.xdc", "package " + pkg.replace('/', '.') + " { module Platform; }");
        write(product, "packages/" + pkg + "/Platform.xdc",
                "metaonly module Platform inherits xdc.platform.IPlatform { }");
    }

    @Test
    public void factoryCreatesServer3() throws Exception {
        assertEquals(RTSCUtilsServer3.class, new RTSCUtilsServerFactory().create().getClass());
    }

    @Test
    public void productNameAndVersion() throws Exception {
        assertEquals("bios", server.getRTSCProductName(BIOS));
        assertEquals("6.35.01.29", server.getRTSCProductVersion(BIOS));
        IPath file = BIOS.append("packages/ti/platforms/evm6678/package.xdc");
        // A package.xdc file and a product folder that doesn't exist are both expected to throw
        // IOException, as XDCUtils.getProduct rejects any path that isn't a folder.
        assertThrows(IOException.class, () -> server.getRTSCProductName(file));
        assertThrows(IOException.class, () -> server.getRTSCProductVersion(TI.append("none_1_0")));
    }

    @Test
    public void packageRepositories() throws Exception {
        assertEquals(List.of(BIOS.append("packages")), server.getRTSCPackageRepositories(BIOS));
    }

    @Test
    public void isPackageAvailableInBothArgumentOrders() throws Exception {
        // RTSCUtilsServer takes the product path first and the factory's server takes the package
        // name first; "ti.targets.elf" lives only in XDC, so it is found only when XDC is passed.
        RTSCUtilsServer s1 = new RTSCUtilsServer();
        assertTrue(s1.isPackageAvailable(BIOS, EVM, null));
        assertTrue(s1.isPackageAvailable(BIOS, "ti.targets.elf", XDC));
        assertFalse(s1.isPackageAvailable(BIOS, "ti.targets.elf", null));
        assertTrue(server.isPackageAvailable(EVM, BIOS, null));
        assertTrue(server.isPackageAvailable("ti.targets.elf", BIOS, XDC));
        assertFalse(server.isPackageAvailable("ti.targets.elf", BIOS, null));
        assertFalse(server.isPackageAvailable("no.such", BIOS, XDC));
    }

    @Test
    public void getRtscTargetEveryOverload() {
        RTSCUtilsServer s1 = new RTSCUtilsServer();
        s1.init();
        RTSCUtilsServer2 s2 = new RTSCUtilsServer2();
        s2.init();
        assertEquals(C66, s1.getRtscTarget(DeviceFamily.C6000, DeviceVariant.C66XX, ToolChain.TI, null, true));
        // Server 1 sends "LITTLE", which no registry line declares.
        assertEquals("", s1.getRtscTarget(DeviceFamily.C6000, DeviceVariant.C66XX, ToolChain.TI, Endianness.LITTLE, true));
        assertEquals(M3, s1.getRtscTarget(DeviceFamily.ARM, "dev", ToolChain.TI, null, true));
        assertEquals("", s1.getRtscTarget(DeviceFamily.ARM, "dev", ToolChain.GNU, null, true));
        assertEquals(C66, s2.getRtscTarget(DeviceFamily.C6000, DeviceVariant.C66XX, ToolChain.TI, Endianness.LITTLE, true));
        assertEquals("", s2.getRtscTarget(DeviceFamily.C6000, DeviceVariant.CORTEXM3, ToolChain.TI, null, true));
        assertEquals(MSP, s2.getRtscTarget(DeviceFamily.MSP430, "dev", ToolChain.TI, Endianness.LITTLE, true));
        assertEquals("", s2.getRtscTarget(DeviceFamily.MSP430, "dev", ToolChain.TI, Endianness.BIG, true));
        // Expected to pick the ARM target although the family argument is C6000, so the properties
        // map's deviceFamily takes precedence.
        assertEquals(M3, server.getRtscTarget(DeviceFamily.C6000, null, "dev", map("deviceFamily", "ARM"),
                ToolChain.TI, Endianness.LITTLE, true));
        // An elf value of "false" is expected to match no target.
        assertEquals("", server.getRtscTarget(null, null, null, map("elf", "false"), null, null, true));
        RTSCProductUtils pu = new RTSCProductUtils();
        assertEquals(C66, pu.getRTSCTarget(map("elf", "true")));
        assertEquals(C66, pu.getRTSCTarget(BIOS, null, map("deviceFamily", "C6000")));
        // Declared by the registry, installed nowhere.
        assertEquals("", pu.getRTSCTarget(BIOS, null, map("deviceFamily", "MSP430")));
    }

    @Test
    public void productPlatformsKeptUntilReset() throws Exception {
        File bios = new File(tmp.getRoot(), "bios_6_35_01_29");
        copy(BIOS.toFile(), bios);
        IPath p = new Path(bios.getPath());
        // This first listing fills the cache for this product path.
        assertEquals(List.of(EVM), server.getRTSCPlatforms(p, null));
        addPlatform(bios, "a/board");
        write(bios, "packages/a/lib/package.xdc", "package a.lib { module Lib; }");
        write(bios, "packages/a/lib/Lib.xdc", "module Lib { }");
        // Still only EVM: a.board was added after the list was cached, so it stays hidden until a
        // reset.
        assertEquals(List.of(EVM), server.getRTSCPlatforms(p, null));
        server.reset();
        // After reset, the rescan finds a.board, sorted before EVM, but not a.lib, whose only unit
        // doesn't inherit IPlatform.
        assertEquals(List.of("a.board", EVM), server.getRTSCPlatforms(p, null));
        addPlatform(bios, "b/board");
        // init is expected to clear the cache too, since b.board appears without a reset.
        server.init();
        assertEquals(List.of("a.board", "b.board", EVM), server.getRTSCPlatforms(p, null));
    }

    @Test
    public void platformsOfTargetHonourLastDeviceSearch() throws Exception {
        RTSCUtilsServer s1 = new RTSCUtilsServer();
        s1.init();
        RTSCUtilsServer2 s2 = new RTSCUtilsServer2();
        s2.init();
        assertEquals(List.of(EVM), server.getRTSCPlatforms(BIOS, C66, null, null));
        assertEquals(C66, s1.getRtscTarget(DeviceFamily.C6000, "TMS320C6670", ToolChain.TI, null, true));
        // RTSCUtilsServer is expected to ignore the device it searched for, while RTSCUtilsServer2
        // and the factory's server filter the next platform list by it.
        assertEquals(List.of(EVM), s1.getRTSCPlatforms(BIOS, C66, null, null));
        assertEquals(C66, s2.getRtscTarget(DeviceFamily.C6000, "TMS320C6670", ToolChain.TI, null, true));
        // With device TMS320C6670 the filtered list is expected to be empty, and searching for
        // TMS320C6678 brings EVM back.
        assertEquals(List.of(), s2.getRTSCPlatforms(BIOS, C66, null, null));
        assertEquals(C66, server.getRtscTarget(null, null, "TMS320C6670", map(), null, null, true));
        assertEquals(List.of(), server.getRTSCPlatforms(BIOS, C66, null, null));
        assertEquals(C66, server.getRtscTarget(null, null, "TMS320C6678", map(), null, null, true));
        assertEquals(List.of(EVM), server.getRTSCPlatforms(BIOS, C66, null, null));
    }

    @Test
    public void defaultPlatform() {
        assertEquals(EVM, server.getDefaultRTSCPlatform(BIOS, null, C66));
        assertEquals(EVM, new RTSCProductUtils().getDefaultRTSCPlatform(BIOS, null, map("target", C66)));
        // A target module that can't be found yields null rather than an exception.
        assertNull(server.getDefaultRTSCPlatform(BIOS, XDC, "ti.targets.elf.C99"));
    }

    @Test
    public void buildProfiles() {
        List<String> profiles = List.of("debug", "release", "whole_program");
        assertEquals(profiles, server.getRTSCBuildProfiles(BIOS, null, C66));
        assertEquals(profiles, new RTSCProductUtils().getRTSCBuildProfiles(BIOS, null, map("target", C66)));
        // An unknown target gives an empty list rather than null.
        assertEquals(List.of(), server.getRTSCBuildProfiles(BIOS, XDC, "ti.targets.elf.C99"));
    }

    @Test
    public void templatesAreNull() throws Exception {
        assertNull(server.getRTSCApplicationTemplates(BIOS, null, BIOS));
        assertNull(server.getRTSCConfigurationTemplates(BIOS, null, BIOS));
    }

    @Test
    public void registryRule() {
        RtscProductRegistry r = RtscProductRegistry.getInstance();
        // The undeclared key foo is ignored, and device alone decides.
        assertEquals(C66, r.getRtscTarget(null, null, map("device", "TMS320C6670", "foo", "bar")));
        // A null deviceFamily is skipped, so only deviceVariant filters.
        assertEquals(M3, r.getRtscTarget(null, null, map("deviceFamily", null, "deviceVariant", "CORTEXM3")));
        assertEquals(MSP, r.getRtscTarget(null, null, map("deviceFamily", "MSP430")));
        // With no properties every target agrees, and passing XDC turns on the availability check;
        // the first available target in file order is expected to be C66.
        assertEquals(C66, r.getRtscTarget(null, XDC, map()));
        // No target declaring deviceFamily ARM is expected to be installed in BIOS's repositories,
        // XDC or the XDCtools preference folder, so nothing is returned.
        assertEquals("", r.getRtscTarget(BIOS, XDC, map("deviceFamily", "ARM")));
    }

    @Test
    public void unparsableUnitNamesItsFile() throws Exception {
        File repo = tmp.newFolder("repo");
        write(repo, "bad/pkg/package.xdc", "package bad.pkg { module Foo; }");
        File foo = write(repo, "bad/pkg/Foo.xdc", "module Foo { config int x = ; }");
        // A unit that fails to parse is expected to surface as an IllegalStateException naming its
        // file, not as Module's own "Can't find" exception.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new Module(XDCUtils.getBrowserSession(null, repo.getPath()), "bad.pkg.Foo"));
        assertTrue(e.getMessage(), e.getMessage().contains(foo.getPath()));
    }
}
