/*
 * Loads the message file for the language named in config.yml and turns message keys into display
 * strings with colour codes and placeholders filled in. The language is read only in reload, so
 * reload must run again after the config changes.
 */
package com.syravel.deathredeem.config;

import com.syravel.deathredeem.DeathRedeem;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 语言管理器
 * <p>
 * 读取数据文件夹中的 lang/&lt;language&gt;.yml（language 取自 config.yml，默认 zh_CN），
 * 转换 &amp; 颜色代码并替换 {名称} 占位符。
 */
public class LangManager {

    private final DeathRedeem plugin;
    private YamlConfiguration messages;

    public LangManager(DeathRedeem plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * 重载语言文件
     */
    public void reload() {
        String language = plugin.getConfig().getString("language", "zh_CN");
        messages = YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "lang/" + language + ".yml"));
    }

    /**
     * 获取消息
     *
     * @param key          消息键，未知时原样返回
     * @param placeholders 占位符名与值交替排列
     */
    public String getMessage(String key, String... placeholders) {
        // For example "&aHi {name}" with ("name", "Bob") becomes "§aHi Bob"; an unpaired last
        // placeholder name is ignored by the loop bound.
        String message = messages.getString(key, key).replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return message;
    }
}
