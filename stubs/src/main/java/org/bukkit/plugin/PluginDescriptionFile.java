package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;

/**
 * 替身：代替 Paper 的 org.bukkit.plugin.PluginDescriptionFile（plugin.yml 的内容）。
 */
public class PluginDescriptionFile {

    private final ConfigurationSection yml;

    public PluginDescriptionFile(ConfigurationSection yml) {
        this.yml = yml;
    }

    public String getName() {
        return yml.getString("name");
    }

    public String getVersion() {
        return yml.getString("version");
    }

    public String getMain() {
        return yml.getString("main");
    }
}
