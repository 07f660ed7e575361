/*
 * Saves settings through the StartParameters singleton, clears its cached instance by reflection,
 * and checks that a fresh instance reads the same values back.
 */
package editor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class StartParametersTest {

    @Test
    void settingsAreSavedAndReadBack() throws Exception {
        StartParameters sp = StartParameters.getInstance();
        sp.setHttpRepository("file:stubs");
        sp.setGridXY("5,5");
        sp.addFile("/a.xml");
        sp.addFile("/b.xml");
        // As the final check shows, /A.XML takes the place of /a.xml, so file names match ignoring
        // case, and the newest is listed first.
        sp.addFile("/A.XML");
        sp.save(800, 600, 1, 2, 3);

        Field instance = StartParameters.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field forces the next getInstance to load the saved settings.
        instance.set(null, null);
        StartParameters read = StartParameters.getInstance();
        assertNotSame(sp, read);
        assertEquals(800, read.getWidth());
        assertEquals(600, read.getHeight());
        assertEquals(3, read.getDividerVer1());
        assertEquals("5,5", read.getGridXY());
        assertEquals("file:stubs", read.getHttpRepository());
        assertEquals(java.util.List.of("/A.XML", "/b.xml"), read.getFiles().subList(0, 2));
        // Resetting the repository keeps this test's setting from leaking into other tests.
        read.setHttpRepository(null);
    }
}
