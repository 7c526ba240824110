// Stand-in for NeoForge's loader API.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.language.IModFileInfo;

public interface IModFile {
    IModFileInfo getModFileInfo();
}
