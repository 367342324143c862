package sdcc.cdb;

/**
 * A record (one line) of an SDCC debug file (.cdb).
 */
public interface Record {
}
