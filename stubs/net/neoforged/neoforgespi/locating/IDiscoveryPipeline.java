// Stand-in for NeoForge's loader API.
package net.neoforged.neoforgespi.locating;

import net.neoforged.fml.ModLoadingIssue;

public interface IDiscoveryPipeline {
    void addIssue(ModLoadingIssue issue);
}
