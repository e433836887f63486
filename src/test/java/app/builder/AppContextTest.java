/*
 * Checks that AppContext.fromCode matches an app type by code or full name and gives null for an
 * unknown code or null.
 */
package app.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppContextTest {

    @Test
    public void fromCodeFindsByCodeAndName() {
        assertEquals(AppContext.RAB, AppContext.fromCode("RAB"));
        assertEquals(AppContext.SAB, AppContext.fromCode("Scripture App Builder"));
        assertNull(AppContext.fromCode("XYZ"));
        assertNull(AppContext.fromCode(null));
    }
}
