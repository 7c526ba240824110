// Stand-in for NeoForge's loader API.
package net.neoforged.fml;

import java.util.List;

public record ModLoadingIssue(Severity severity, String translationKey, List<Object> translationArgs) {
    public static ModLoadingIssue error(String translationKey, Object... args) {
        return new ModLoadingIssue(Severity.ERROR, translationKey, List.of(args));
    }

    /**
     * Only ERROR here; NeoForge also has WARNING.
     */
    public enum Severity { ERROR }
}
