package belranor.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import org.junit.Test;

public class QDisplayTest {

    /**
     * Starts the program as main does, once for each test run, and waits for its window.
     */
    static QDisplay display() throws Exception {
        if (Driver.getDisplay() == null) {
            Driver.main(new String[0]);
        }
        EventQueue.invokeAndWait(() -> { });
        return Driver.getDisplay();
    }

    @Test
    public void startShowsTheWindowWithItsIcons() throws Exception {
        assertTrue(display().isShowing());
        assertNotNull(Driver.mBugIcon);
        assertNotNull(Driver.analysisIcon);
    }
}
