package viewer;

/**
 * Something to do again later, e.g. a retry.
 */
public interface Action {
    /**
     * It takes nothing and returns nothing, so what it needs must be held when it is made.
     */
    void run();
}
