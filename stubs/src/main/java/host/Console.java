/* Stand-in for the host program (a NeoForge dedicated server is not served by any reachable registry): boots
   the mods and drives a stand-in server from lines of standard input. A player's id is the offline-mode UUID
   of their name. Lines:
     join NAME [SPURS]          NAME logs in (a personal account holding SPURS the first time)
     leave NAME                 NAME logs out
     give NAME ITEM COUNT       items into NAME's inventory
     banker LABEL SPURS NAME... a blaze banker is loaded from its tag: account LABEL holding SPURS, trusting NAME...
     trust LABEL NAME...        the banker's trust list becomes NAME...
     break LABEL                the banker is broken
     tick                       a lazy tick of every banker, then the Auction House's expiry
     NAME /COMMAND              NAME types a command
     NAME tab /PARTIAL          prints the completions of a partial command
     NAME ah ACTION [KEY=VALUE...]  NAME's Auction House screen sends ACTION with those fields */
package host;

import com.dtmpro621.createauctionhouse.service.AuctionHouseService;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.bank.blaze_banker.BlazeBankerBlockEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Console {
    private final MinecraftServer server;
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private final Map<String, BlazeBankerBlockEntity> bankers = new LinkedHashMap<>();

    public Console(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        ModLoader.boot();
        Console console = new Console(new MinecraftServer(new HashMap<>(), System.out));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            console.run(line);
        }
    }

    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The id of the account of the banker labelled label. */
    public static UUID bankerId(String label) {
        return UUID.nameUUIDFromBytes(("BlazeBanker:" + label).getBytes(StandardCharsets.UTF_8));
    }

    public void run(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                case "leave" -> server.getPlayerList().remove(online(words[1]));
                case "give" -> online(words[1]).getInventory().add(new ItemStack(words[2], Integer.parseInt(words[3])));
                case "banker" -> banker(words[1], Integer.parseInt(words[2]), Arrays.copyOfRange(words, 3, words.length));
                case "trust" -> {
                    BlazeBankerBlockEntity banker = banker(words[1]);
                    banker.trustList.clear();
                    Arrays.stream(words, 2, words.length).map(Console::playerId).forEach(banker.trustList::add);
                    banker.onTrustListChanged();
                }
                case "break" -> {
                    banker(words[1]).behaviour.destroy();
                    bankers.remove(words[1]);
                }
                case "tick" -> {
                    bankers.values().forEach(BlazeBankerBlockEntity::lazyTick);
                    AuctionHouseService.expireListings(server);
                    AuctionHouseService.expireOrders(server);
                }
                default -> playerInput(online(words[0]), line.stripLeading().substring(words[0].length()).stripLeading(), words);
            }
        } catch (RuntimeException | ReflectiveOperationException failure) {
            Throwable cause = failure instanceof InvocationTargetException invocation ? invocation.getCause() : failure;
            server.console.println("Cannot run \"" + line + "\": " + cause);
        }
    }

    private void playerInput(ServerPlayer player, String input, String[] words) throws ReflectiveOperationException {
        CommandSourceStack source = new CommandSourceStack(player);
        try {
            if (input.startsWith("/")) {
                server.dispatcher.execute(input.substring(1), source);
            } else if (input.startsWith("tab /")) {
                show(player, "Suggestions: " + String.join(", ",
                    server.dispatcher.getCompletionSuggestions(input.substring(5), source).join().getList()));
            } else if (words[1].equals("ah")) {
                auctionHouse(player, words);
            } else {
                throw new IllegalArgumentException("unknown input");
            }
        } catch (CommandSyntaxException failure) {
            show(player, failure.getMessage());
        }
    }

    private void auctionHouse(ServerPlayer player, String[] words) throws ReflectiveOperationException {
        String action = words[2];
        if (action.startsWith("open")) {
            AuctionHouseService.class.getMethod(action, ServerPlayer.class).invoke(null, player);
            return;
        }
        CompoundTag request = new CompoundTag();
        for (String field : Arrays.copyOfRange(words, 3, words.length)) {
            String[] pair = field.split("=", 2);
            if (pair[1].matches("-?\\d+")) {
                request.putInt(pair[0], Integer.parseInt(pair[1]));
            } else {
                request.putString(pair[0], pair[1]);
            }
        }
        CompoundTag state = (CompoundTag) AuctionHouseService.class.getMethod(action, ServerPlayer.class, CompoundTag.class)
            .invoke(null, player, request);
        show(player, state.getString("toast"));
    }

    private void join(String name, int spurs) {
        UUID id = playerId(name);
        if (Numismatics.BANK.getAccount(id) == null) {
            Numismatics.BANK.getOrCreateAccount(id, BankAccount.Type.PLAYER).deposit(spurs);
        }
        server.getPlayerList().placeNewPlayer(players.computeIfAbsent(name, key -> new ServerPlayer(server, new GameProfile(id, name))));
    }

    private void banker(String label, int spurs, String[] trusted) {
        UUID accountId = bankerId(label);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("AccountUUID", accountId);
        tag.putString("Label", label);
        ListTag trustList = new ListTag();
        for (String name : trusted) {
            trustList.add(NbtUtils.createUUID(playerId(name)));
        }
        tag.put("TrustList", trustList);
        BlazeBankerBlockEntity banker = new BlazeBankerBlockEntity();
        banker.read(tag, server.registryAccess(), false);
        Numismatics.BANK.getAccount(accountId).deposit(spurs);
        bankers.put(label, banker);
    }

    private BlazeBankerBlockEntity banker(String label) {
        BlazeBankerBlockEntity banker = bankers.get(label);
        if (banker == null) {
            throw new IllegalArgumentException("no banker is labelled " + label);
        }
        return banker;
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void show(ServerPlayer player, String text) {
        player.displayClientMessage(Component.literal(text), false);
    }
}
