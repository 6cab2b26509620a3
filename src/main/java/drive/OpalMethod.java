/*
 * Lists Opal method names as bare constants with no attached value, ending with UNKNOWN.
 */
package drive;

public enum OpalMethod {
    PROPERTIES, STARTSESSION, REVERT, ACTIVATE, EGET, ESET, NEXT, EAUTHENTICATE,
    GETACL, GENKEY, REVERTSP, GET, SET, AUTHENTICATE, RANDOM, ERASE,
    UNKNOWN
}
