/*
 * Success or failure result of the genuineness session's steps.
 */
package security;

public enum ReturnCode {
    RETURN_SUCCESS, RETURN_FAIL
}
