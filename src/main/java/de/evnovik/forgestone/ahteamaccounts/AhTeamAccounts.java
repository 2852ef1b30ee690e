/*
 * Mod entry point whose constructor hooks command registration and the login handler onto the
 * NeoForge game event bus.
 */
package de.evnovik.forgestone.ahteamaccounts;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(AhTeamAccounts.MOD_ID)
public final class AhTeamAccounts {
    public static final String MOD_ID = "ah_team_accounts";
    public static final Logger LOGGER = LogUtils.getLogger();

    public AhTeamAccounts(IEventBus modEventBus, ModContainer modContainer) {
        // RegisterCommandsEvent and PlayerLoggedInEvent fire on NeoForge.EVENT_BUS, not on the mod
        // event bus.
        NeoForge.EVENT_BUS.addListener(AhTeamAccountCommands::register);
        NeoForge.EVENT_BUS.addListener(AhTeamMailbox::onPlayerLoggedIn);
    }
}
