package security;

/** Versions of the genuineness (0xFE) exchange. */
public enum BsaVersion {
    BSA01, BSA02
}
