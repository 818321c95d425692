package carrier;

/**
 * Thrown when the SIM card cannot be read or is not ready.
 */
public final class SimNotReadyException extends Exception {
}
