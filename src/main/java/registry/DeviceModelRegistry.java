package registry;

import java.util.HashMap;
import java.util.Map;

import security.DeviceDescriptor;

/**
 * Models driven over TCG Opal with the vendor SAT commands: their USB product ids (getModels), and
 * the descriptors the genuineness check uses by model name (getDevices). The makers' tables are not
 * in the tree; these hold the ids of the drive this project runs against (README).
 */
public final class DeviceModelRegistry {
    private static final Map<Integer, String> MODELS = new HashMap<>();
    private static final Map<String, DeviceDescriptor> DEVICES = new HashMap<>();

    static {
        MODELS.put(0x4001, "PSSD");
        MODELS.put(0x4003, "PSSD FP");
    }

    private DeviceModelRegistry() {
    }

    public static Map<Integer, String> getModels() {
        return MODELS;
    }

    public static Map<String, DeviceDescriptor> getDevices() {
        return DEVICES;
    }
}
