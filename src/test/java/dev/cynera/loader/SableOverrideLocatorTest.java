/*
 * Checks the Sable override locator through LaunchExample.scan, which runs each service-registered
 * dependency locator over small in-memory mod lists. When Sable declares littletiles incompatible,
 * the tests expect an override filed under sable if LittleTiles is 1.6.0-pre223 or newer, and an
 * error naming the version if it is older. Overrides live in a static map inside FMLConfig, so
 * each test empties that map by reflection and reads it back through getOverrides.
 */
package dev.cynera.loader;

import static dev.cynera.loader.SableOverrideLocator.hasNativeSableSupport;
import static example.LaunchExample.modFile;
import static example.LaunchExample.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.fml.loading.FMLConfig.DependencyOverride;
import net.neoforged.neoforgespi.locating.IModFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SableOverrideLocatorTest {
    /**
     * A file whose getModFileInfo gives null, so it carries no mod info; the lists include it so
     * the scan has to cope with such entries.
     */
    private static final IModFile LIBRARY = () -> null;
    /**
     * pre229 is past the pre223 cut-off, so this list is the case where the override should be
     * applied.
     */
    private static final List<IModFile> SABLE_WITH_NATIVE_LITTLETILES = List.of(
        LIBRARY, modFile("sable=2.0.4,incompatible=littletiles"), modFile("littletiles=1.6.0-pre229"));

    @BeforeEach
    void emptyOverrides() throws Exception {
        setOverrides(Map.of());
    }

    /**
     * FMLConfig has no setter, so the static field is replaced by reflection; null is passed as
     * the target because the field is static.
     */
    private static void setOverrides(Map<String, List<DependencyOverride>> overrides) throws Exception {
        Field field = FMLConfig.class.getDeclaredField("dependencyOverrides");
        field.setAccessible(true);
        field.set(null, overrides);
    }

    @Test
    void liftsIncompatibilityForNativeLittleTiles() {
        assertEquals(List.of(), scan(SABLE_WITH_NATIVE_LITTLETILES));
        // The override goes under sable, the mod that declares the incompatibility, not under
        // littletiles.
        assertEquals(List.of(new DependencyOverride("littletiles", true)), FMLConfig.getOverrides("sable"));
    }

    @Test
    void asksForUpdateOfOldLittleTiles() {
        List<ModLoadingIssue> issues =
            scan(List.of(modFile("sable=2.0.4,incompatible=littletiles"), modFile("littletiles=1.6.0-pre222")));
        assertEquals(1, issues.size());
        assertEquals(ModLoadingIssue.Severity.ERROR, issues.get(0).severity());
        // pre222 is one build below the cut-off, so an error is expected, and its arguments must
        // name the installed version.
        assertTrue(issues.get(0).translationArgs().contains("1.6.0-pre222"));
        assertEquals(List.of(), FMLConfig.getOverrides("sable"));
    }

    @Test
    void leavesModsWithoutTheConflictAlone() {
        // In the first list nothing declares the incompatibility, and in the second littletiles is
        // absent, so neither list gets an override.
        assertEquals(List.of(), scan(List.of(modFile("sable=2.0.4"), LIBRARY, modFile("littletiles=1.6.0-pre229"))));
        assertEquals(List.of(), scan(List.of(LIBRARY, modFile("sable=2.0.4,incompatible=littletiles"))));
        assertEquals(List.of(), FMLConfig.getOverrides("sable"));
    }

    @Test
    void nativeSableSupportStartsAtPre223() {
        // pre222 fails, while pre223, 1.6.0 and 1.7.0 pass; 1.5.9 fails, and a non-numeric version
        // such as snapshot is expected to count as supported.
        assertFalse(hasNativeSableSupport("1.6.0-pre222"));
        assertTrue(hasNativeSableSupport("1.6.0-pre223"));
        assertTrue(hasNativeSableSupport("1.6.0"));
        assertFalse(hasNativeSableSupport("1.5.9"));
        assertTrue(hasNativeSableSupport("1.7.0"));
        assertTrue(hasNativeSableSupport("snapshot"));
    }

    @Test
    void keepsExistingOverridesWithoutDoubling() throws Exception {
        List<DependencyOverride> create = List.of(new DependencyOverride("sable", false));
        setOverrides(Map.of("create", create));
        // Scanning twice must still leave exactly one littletiles entry, and the create list set
        // beforehand must come back unchanged.
        scan(SABLE_WITH_NATIVE_LITTLETILES);
        scan(SABLE_WITH_NATIVE_LITTLETILES);
        assertEquals(List.of(new DependencyOverride("littletiles", true)), FMLConfig.getOverrides("sable"));
        assertEquals(create, FMLConfig.getOverrides("create"));
    }

    @Test
    void reportsAFailedOverrideAndCarriesOn() throws Exception {
        // With a null map, any read through getOverrides throws; the scan must still return no
        // issues and only print a message, which is caught by redirecting stderr.
        setOverrides(null);
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        List<ModLoadingIssue> issues = scan(SABLE_WITH_NATIVE_LITTLETILES);
        System.setErr(stderr);
        assertEquals(List.of(), issues);
        assertTrue(printed.toString().contains("could not apply"));
    }
}
