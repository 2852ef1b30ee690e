package de.evnovik.forgestone.ahteamaccounts;

import dev.ithundxr.createnumismatics.Numismatics;

import host.Console;
import host.ModLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host as the program joins the mod: booted once per JVM, then a new stand-in server whose console
 * lines the tests type. Player and banker names are unique to each test, since the bank and the mod's
 * resolver are shared by the whole JVM.
 */
final class Host {
    final MinecraftServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console;
    private int read;

    Host() {
        this(new HashMap<>());
    }

    Host(Map<String, CompoundTag> world) {
        try {
            ModLoader.boot();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
        server = new MinecraftServer(world, new PrintStream(output, true, StandardCharsets.UTF_8));
        console = new Console(server);
    }

    /** Runs the console lines and returns all that was printed since the last run. */
    String run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        String fresh = printed.substring(read);
        read = printed.length();
        return fresh;
    }

    ServerPlayer player(String name) {
        return server.getPlayerList().getPlayer(id(name));
    }

    static UUID id(String name) {
        return Console.playerId(name);
    }

    static UUID team(String label) {
        return Console.bankerId(label);
    }

    static int balance(UUID accountId) {
        return Numismatics.BANK.getAccount(accountId).getBalance();
    }

    int held(String name, String item) {
        return player(name).getInventory().items.stream().filter(stack -> stack.getItemId().equals(item))
            .mapToInt(stack -> stack.getCount()).sum();
    }
}
