// Example doing NeoForge's loader's part.
package example;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.neoforged.fml.ModLoadingIssue;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IDependencyLocator;
import net.neoforged.neoforgespi.locating.IModFile;

public final class LaunchExample {
    record Dependency(String getModId, IModInfo.DependencyType getType) implements IModInfo.ModVersion {
    }

    record Mod(String getModId, ArtifactVersion getVersion, List<Dependency> getDependencies) implements IModInfo {
    }

    public static void main(String[] args) {
        List<IModFile> mods = new ArrayList<>();
        for (String arg : args) mods.add(modFile(arg));
        for (ModLoadingIssue issue : scan(mods)) {
            System.out.println(issue.severity() + ": "
                + MessageFormat.format(issue.translationKey(), issue.translationArgs().toArray()));
        }
        for (IModFile file : mods) {
            String modId = file.getModFileInfo().getMods().get(0).getModId();
            System.out.println(modId + " overrides: " + FMLConfig.getOverrides(modId));
        }
    }

    // modId=version[,incompatible=otherModId]...
    public static IModFile modFile(String arg) {
        String[] parts = arg.split(",");
        String[] idAndVersion = parts[0].split("=", 2);
        List<Dependency> dependencies = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            String other = parts[i].substring("incompatible=".length());
            dependencies.add(new Dependency(other, IModInfo.DependencyType.INCOMPATIBLE));
        }
        IModInfo mod = new Mod(idAndVersion[0], new DefaultArtifactVersion(idAndVersion[1]), dependencies);
        return () -> () -> List.of(mod);
    }

    // highest priority first, as the loader orders them
    public static List<ModLoadingIssue> scan(List<IModFile> mods) {
        List<ModLoadingIssue> issues = new ArrayList<>();
        // issues::add works as the pipeline only because this stub's IDiscoveryPipeline has just
        // addIssue; NeoForge's pipeline also adds paths and mod files.
        ServiceLoader.load(IDependencyLocator.class).stream()
            .map(ServiceLoader.Provider::get)
            .sorted(Comparator.comparingInt(IDependencyLocator::getPriority).reversed())
            .forEach(locator -> locator.scanMods(mods, issues::add));
        return issues;
    }
}
