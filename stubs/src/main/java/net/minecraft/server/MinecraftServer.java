/* Stand-in for Minecraft (the game is not served by any reachable registry): a dedicated server without a world: its players, profile cache, the overworld's data storage
   and the command dispatcher; player messages print to its console as "[NAME] text". */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.PrintStream;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class MinecraftServer {
    public final PrintStream console;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerLevel overworld;

    /**
     * The world's saved data tags are kept in savedData by name, so a server started again on the
     * same map loads what the last one saved. Commands are registered as the server starts.
     */
    public MinecraftServer(Map<String, CompoundTag> savedData, PrintStream console) {
        this.console = console;
        this.overworld = new ServerLevel(new DimensionDataStorage(savedData, registries));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }
}
