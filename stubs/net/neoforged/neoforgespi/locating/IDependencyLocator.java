// Stand-in for NeoForge's loader API.
package net.neoforged.neoforgespi.locating;

import java.util.List;

public interface IDependencyLocator {
    void scanMods(List<IModFile> loadedMods, IDiscoveryPipeline pipeline);

    default int getPriority() {
        return 0;
    }
}
