/* Stand-in for Mojang's brigadier (not served by any reachable registry): turns the typed text into a value. */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Reads this argument from the rest of the input, which it takes whole. */
    T parse(String input);
}
