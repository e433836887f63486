/*
 * Returns a new Date for the current moment on each call.
 */
package util;

import java.util.Date;

public class Clock {

    public static Date now() {
        return new Date();
    }
}
