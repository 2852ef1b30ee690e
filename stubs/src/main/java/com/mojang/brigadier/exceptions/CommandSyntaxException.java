/* Stand-in for Mojang's brigadier (not served by any reachable registry): a command that cannot run. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
