// Stand-in for NeoForge's loader API.
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();
}
