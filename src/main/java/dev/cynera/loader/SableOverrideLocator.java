package dev.cynera.loader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IDependencyLocator;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Make it Compatible: lets LittleTiles and Sable load together by overriding Sable's
 * declared "LittleTiles incompatible" dependency -- in memory.
 *
 * <p>During the dependency scan, if Sable declares LittleTiles as incompatible and the
 * installed LittleTiles has native Sable support, this locator injects an override
 * equivalent to {@code "sable:littletiles" = "<removed>"} into {@link FMLConfig}'s internal
 * dependency overrides map. The file on disk is never written. Older LittleTiles versions
 * get a loading error asking for an update instead.
 */
public final class SableOverrideLocator implements IDependencyLocator {
    private static final String SABLE = "sable";
    private static final String LITTLETILES = "littletiles";

    /** First 1.6.0 pre-release of LittleTiles with native Sable support. */
    private static final int FIRST_NATIVE_SABLE_PRE = 223;

    /** major.minor.patch[-preN], e.g. "1.6.0-pre229". */
    private static final Pattern LITTLETILES_VERSION =
        Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(?:-pre(\\d+))?");

    @Override
    public void scanMods(List<IModFile> loadedMods, IDiscoveryPipeline pipeline) {
        try {
            IModInfo sable = findMod(loadedMods, SABLE);
            IModInfo littleTiles = findMod(loadedMods, LITTLETILES);
            if (sable == null || littleTiles == null) {
                return; // one of them isn't installed; nothing to fix
            }
            if (!declaresIncompatible(sable, LITTLETILES)) {
                return; // no incompatibility declared; leave everything untouched
            }

            String littleTilesVersion = littleTiles.getVersion().toString();
            if (!hasNativeSableSupport(littleTilesVersion)) {
                // The {0} placeholder receives the installed LittleTiles version.
                pipeline.addIssue(ModLoadingIssue.error(
                    "Make it Compatible: Sable no longer patches LittleTiles into Sable - "
                        + "LittleTiles supports Sable itself since 1.6.0-pre" + FIRST_NATIVE_SABLE_PRE
                        + ". This LittleTiles is {0}: update LittleTiles (and Sable, to 2.0.4 "
                        + "or newer).",
                    littleTilesVersion));
                // No override is added here, so the reported error and the declared
                // incompatibility both stand.
                return;
            }

            addInMemoryOverride(SABLE, LITTLETILES);
            System.out.println("[make-it-compatible: sable loader] lifted Sable "
                + sable.getVersion() + "'s LittleTiles incompatibility for this launch (in memory; "
                + "nothing written to fml.toml)");
        } catch (Throwable t) {
            System.err.println("[make-it-compatible: sable loader] could not apply the "
                + "Sable<->LittleTiles dependency override: " + t);
        }
    }

    @Override
    public int getPriority() {
        return -1000;
    }

    private static IModInfo findMod(List<IModFile> files, String modId) {
        for (IModFile file : files) {
            IModFileInfo info = file.getModFileInfo();
            if (info == null) continue; // library / foreign jars carry no mod entry
            for (IModInfo mod : info.getMods()) {
                // The first mod entry with this id wins, and any later duplicates are ignored.
                if (modId.equals(mod.getModId())) return mod;
            }
        }
        return null;
    }

    private static boolean declaresIncompatible(IModInfo mod, String otherModId) {
        for (IModInfo.ModVersion dependency : mod.getDependencies()) {
            if (otherModId.equals(dependency.getModId())
                && dependency.getType() == IModInfo.DependencyType.INCOMPATIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when this LittleTiles has native Sable support (1.6.0-pre223 or newer).
     * Unparseable versions assume native support.
     */
    static boolean hasNativeSableSupport(String version) {
        Matcher m = LITTLETILES_VERSION.matcher(version);
        // Only a prefix is matched, because the pattern is anchored at the start, so build
        // suffixes after the core version are ignored. A version with no leading "x.y.z" counts as
        // supported, so the override is still applied.
        if (!m.find()) return true;
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int patch = Integer.parseInt(m.group(3));
        if (major == 1 && minor == 6 && patch == 0) {
            // A plain 1.6.0 release counts as supported. "1.6.0-pre222" gives false and
            // "1.6.0-pre229" gives true.
            return m.group(4) == null || Integer.parseInt(m.group(4)) >= FIRST_NATIVE_SABLE_PRE;
        }
        // Any version from 1.6 up counts as supported, so 1.6.1 and 2.0.0 pass and 1.5.9 fails.
        return major > 1 || (major == 1 && minor >= 6);
    }

    /**
     * Injects {@code "modId:dep" = removed} into FML's internal override map, replacing the
     * whole structure with a fresh immutable one. Only touches {@link FMLConfig}'s static
     * field via reflection, so the on-disk fml.toml is left as it is.
     */
    @SuppressWarnings("unchecked")
    private static void addInMemoryOverride(String modId, String dependency) throws ReflectiveOperationException {
        Field field = FMLConfig.class.getDeclaredField("dependencyOverrides");
        field.setAccessible(true);
        Map<String, List<FMLConfig.DependencyOverride>> current =
            (Map<String, List<FMLConfig.DependencyOverride>>) field.get(null);

        List<FMLConfig.DependencyOverride> forMod =
            new ArrayList<>(current.getOrDefault(modId, List.of()));
        for (FMLConfig.DependencyOverride existing : forMod) {
            // An existing removal of the same dependency makes this a no-op, so repeated scans
            // never add duplicate entries.
            if (existing.remove() && existing.modId().equals(dependency)) return; // already removed
        }
        forMod.add(new FMLConfig.DependencyOverride(dependency, true));

        // The map and the list are copied and the field is replaced, so the map read from the
        // field is never modified in place.
        Map<String, List<FMLConfig.DependencyOverride>> updated = new HashMap<>(current);
        updated.put(modId, List.copyOf(forMod));
        field.set(null, Collections.unmodifiableMap(updated));
    }
}
