/*
 * Checks that consent is stored outside any one ConsentIManager, since each step reads through a
 * new instance on the same Application. getAndFlush reports the state, a changed flag, the wording
 * and the last change time, and clears the changed flag. Setting the same state again is not a
 * change, while resetState returns to UNKNOWN with an empty wording and marks a change.
 */
package io.display.sdk.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentIManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setResetAndFlushAreKeptAcrossInstances() throws Exception {
        // Before anything is stored, the state is UNKNOWN.
        assertEquals(ConsentState.UNKNOWN, new ConsentIManager(app).getState());
        new ConsentIManager(app).set(ConsentState.GRANTED, "we ask", 1234L);

        // The first flush reports the change with the wording and timestamp passed to set.
        JSONObject first = new ConsentIManager(app).getAndFlush();
        assertEquals("GRANTED", first.getString("state"));
        assertTrue(first.getBoolean("changed"));
        assertEquals("we ask", first.getString("wording"));
        assertEquals(1234L, first.getLong("lastChangedTs"));

        ConsentIManager manager = new ConsentIManager(app);
        // Re-setting GRANTED is no change: changed is false and wording is left out.
        manager.set(ConsentState.GRANTED, "we ask", 5678L);
        JSONObject flushed = manager.getAndFlush();
        assertEquals("GRANTED", flushed.getString("state"));
        assertFalse(flushed.getBoolean("changed"));
        assertFalse(flushed.has("wording"));

        // A switch to DENIED is seen by fresh instances along with its 9999 timestamp.
        manager.set(ConsentState.DENIED, "we ask", 9999L);
        assertEquals(ConsentState.DENIED, new ConsentIManager(app).getState());
        assertEquals(9999L, new ConsentIManager(app).getAndFlush().getLong("lastChangedTs"));

        new ConsentIManager(app).resetState();
        // After reset the flush shows UNKNOWN, changed true and wording "".
        JSONObject reset = new ConsentIManager(app).getAndFlush();
        assertEquals("UNKNOWN", reset.getString("state"));
        assertTrue(reset.getBoolean("changed"));
        assertEquals("", reset.getString("wording"));
    }
}
