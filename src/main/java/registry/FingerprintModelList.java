package registry;

import java.util.Collections;
import java.util.List;

/** Model names (or parts of them) of the drives with a fingerprint sensor. */
public final class FingerprintModelList {
    private static final List<String> MODELS = Collections.singletonList("PSSD FP");

    private FingerprintModelList() {
    }

    public static List<String> getModels() {
        return MODELS;
    }
}
