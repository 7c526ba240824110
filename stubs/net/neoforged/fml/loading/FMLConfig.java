// Stand-in for NeoForge's loader API.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Map;

public final class FMLConfig {
    /**
     * Starts empty here; NeoForge fills it from fml.toml.
     */
    private static Map<String, List<DependencyOverride>> dependencyOverrides = Map.of();

    public static List<DependencyOverride> getOverrides(String modId) {
        return dependencyOverrides.getOrDefault(modId, List.of());
    }

    public record DependencyOverride(String modId, boolean remove) {
    }
}
