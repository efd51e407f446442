package results;

/**
 * Implemented by the hosts of the result detail screens.
 */
public interface ResultDetailHost {
    /**
     * Asks the host to close; each implementation decides what the flag changes.
     */
    void closeActivity(boolean hard);
}
