// Stand-in for NeoForge's loader API.
package net.neoforged.neoforgespi.language;

import java.util.List;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();

    List<? extends ModVersion> getDependencies();

    /**
     * NeoForge's ModVersion also offers getVersionRange and more.
     */
    interface ModVersion {
        String getModId();

        DependencyType getType();
    }

    enum DependencyType { REQUIRED, OPTIONAL, INCOMPATIBLE, DISCOURAGED }
}
