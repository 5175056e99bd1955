package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 替身：代替 Paper 的 org.bukkit.entity.Player（Paper 中玩家也是 Adventure 的 Audience）。
 * 收到的消息与打开的界面以 [玩家名] 开头打印出来。
 */
public class Player implements CommandSender, Audience {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;
    private Inventory openInventory;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // 离线模式 UUID：同名即同一玩家
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** 管理员拥有全部权限，其他玩家只有 plugin.yml 中 default: true 的权限 */
    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check here, while in Bukkit an op still lacks permissions declared
        // default: false.
        return op || server.isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        // Prints with § codes stripped instead of sending the text to a client.
        server.print("[" + name + "] " + message.replaceAll("§.", ""));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + plain(message));
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public Inventory getOpenInventory() {
        // Gives null when no screen is open, unlike Bukkit, whose open view is never null.
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        this.openInventory = inventory;
        server.print("[" + name + "] screen: " + plain(inventory.getTitle()));
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) server.print("  slot " + slot + ": " + contents[slot]);
        }
    }

    public void closeInventory() {
        if (openInventory != null) server.print("[" + name + "] screen closed");
        openInventory = null;
    }

    /** 组件的纯文本，可点击部分后接它的命令 */
    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        if (component.clickEvent() != null) text.append(" <click: ").append(component.clickEvent().value()).append('>');
        return text.toString();
    }
}
