package registry;

import java.util.HashMap;
import java.util.Map;

/** USB product ids of the older encrypted models, whose passwords go out hashed. */
public final class LegacyDeviceRegistry {
    private static final Map<Integer, String> MODELS = new HashMap<>();

    static {
        MODELS.put(0x4002, "PSSD");
    }

    private LegacyDeviceRegistry() {
    }

    public static Map<Integer, String> getModels() {
        return MODELS;
    }
}
