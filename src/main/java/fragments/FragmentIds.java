package fragments;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for fragments, one more each time.
 */
public class FragmentIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
