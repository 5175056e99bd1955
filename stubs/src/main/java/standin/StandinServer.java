package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 替身服务端：代替 Paper 服务端与一个经济插件，只做宿主的那一部分。
 * 像 Paper 一样从 jar 加载插件（plugin.yml、主类、数据文件夹 plugins/&lt;name&gt;/），
 * 再从标准输入逐行读取动作：join、op、give、die、money、as、/命令、tab、click、inv、stop。
 */
public class StandinServer extends Server {

    // ==================== 经济插件的部分 ====================

    /** 内存中的玩家余额，经由 Vault 的 Economy 提供给插件 */
    private static class MemoryEconomy implements Economy {

        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public boolean has(Player player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public double getBalance(Player player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public EconomyResponse withdrawPlayer(Player player, double amount) {
            if (!has(player, amount)) return new EconomyResponse(false);
            balances.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(true);
        }
    }

    // ==================== 服务端 ====================

    private final File workDir;
    private final MemoryEconomy economy;
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Grants every permission, including ones declared default: false, which Bukkit's
            // op-based console lacks.
            return true;
        }
    };
    private JavaPlugin plugin;

    public StandinServer(File workDir, PrintStream out, boolean withEconomy) {
        super(out);
        this.workDir = workDir;
        this.economy = withEconomy ? new MemoryEconomy() : null;
        if (withEconomy) getServicesManager().register(Economy.class, economy);
    }

    /** 以独立的类加载器加载插件 jar（或类目录），读取 plugin.yml 并启用插件 */
    public JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        for (String name : yml.getConfigurationSection("commands").getKeys(false)) {
            commands.put(name, new PluginCommand());
        }
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        for (String permission : permissions.getKeys(false)) {
            if (permissions.getConfigurationSection(permission).getBoolean("default")) defaultPermissions.add(permission);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(workDir, "plugins/" + description.getName()));
        plugin.onEnable();
        return plugin;
    }

    private Player player(String name) {
        // Any action naming an unknown player creates that player, so no join is needed first,
        // unlike a real server.
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    /** 执行一行输入的动作，之后算过了一刻；stop 时返回 false */
    public boolean exec(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> print(player(words[1]).getName() + " joined the game");
            case "op" -> player(words[1]).setOp(true);
            case "give" -> give(player(words[1]), words);
            case "die" -> die(player(words[1]));
            case "money" -> money(player(words[1]), words);
            case "as" -> player(words[1]).performCommand(line.substring(line.indexOf('/') + 1));
            case "tab" -> tab(player(words[1]), line.substring(line.indexOf('/') + 1));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
            case "inv" -> inventory(player(words[1]));
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> {
                if (line.startsWith("/")) dispatchCommand(console, line.substring(1));
                else print("Unknown action: " + words[0]);
            }
        }
        // Tasks queued by this action run here, right after it, instead of on Paper's
        // twenty-per-second clock.
        getScheduler().tick();
        return true;
    }

    /** give &lt;player&gt; &lt;material&gt; [amount] [enchantment:level]... */
    private void give(Player player, String[] words) {
        int i = 3;
        int amount = words.length > i && words[i].matches("\\d+") ? Integer.parseInt(words[i++]) : 1;
        ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()), amount);
        if (i < words.length) {
            ItemMeta meta = item.getItemMeta();
            for (; i < words.length; i++) {
                String[] enchant = words[i].split(":");
                Enchantment enchantment = Enchantment.valueOf(enchant[0].toUpperCase());
                int level = Integer.parseInt(enchant[1]);
                if (meta instanceof EnchantmentStorageMeta book) book.addStoredEnchant(enchantment, level, true);
                else meta.addEnchant(enchantment, level, true);
            }
            item.setItemMeta(meta);
        }
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /** 背包成为死亡事件的掉落物；事件未取消时，事件后仍在掉落物中的物品落在地上，未设 keepInventory 时背包清空 */
    private void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) drops.add(item);
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (!event.getKeepInventory()) player.getInventory().clear();
        print(player.getName() + " died");
        event.getDrops().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    private void money(Player player, String[] words) {
        if (economy == null) {
            print("No economy provider");
            return;
        }
        if (words.length > 2) economy.balances.put(player.getUniqueId(), Double.parseDouble(words[2]));
        print(player.getName() + " balance: " + String.format("%.2f", economy.getBalance(player)));
    }

    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0]);
        List<String> completions = command.getTabCompleter()
                .onTabComplete(player, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[" + player.getName() + "] tab: " + String.join(", ", completions));
    }

    private void click(Player player, int slot) {
        Inventory screen = player.getOpenInventory();
        if (screen == null) {
            print("[" + player.getName() + "] no screen open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(screen, slot);
        getPluginManager().callEvent(event);
        print("[" + player.getName() + "] click " + slot + (event.isCancelled() ? " cancelled" : ""));
    }

    private void inventory(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        print("[" + player.getName() + "] inventory:");
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) print("  slot " + slot + ": " + contents[slot]);
        }
    }

    /** 用法：StandinServer &lt;插件 jar&gt; [--no-economy]，在当前文件夹中运行 */
    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."), System.out, !Arrays.asList(args).contains("--no-economy"));
        server.load(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            try {
                if (!server.exec(line)) return;
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.exec("stop");
    }
}
