/* Stand-in for the Auction House mod (not served by any reachable registry): how amounts of spurs are written. */
package com.dtmpro621.createauctionhouse.currency;

import java.util.Locale;

public final class SpurMoney {
    private SpurMoney() {
    }

    /** Whole spurs with thousands separated, e.g. 12,500. */
    public static String formatWholeSpur(long spurs) {
        return String.format(Locale.ROOT, "%,d", spurs);
    }
}
