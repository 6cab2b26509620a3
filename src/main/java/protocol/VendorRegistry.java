package protocol;

import java.util.HashMap;
import java.util.Map;

/** The portable drives' USB product ids, each with the name a drive carries until it is read. */
public final class VendorRegistry {
    private static final Map<Integer, String> VENDORS = new HashMap<>();

    static {
        VENDORS.put(0x4001, "PSSD");
        VENDORS.put(0x4002, "PSSD");
        VENDORS.put(0x4003, "PSSD");
    }

    private VendorRegistry() {
    }

    public static Map<Integer, String> getVendors() {
        return VENDORS;
    }
}
