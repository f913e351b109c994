/*
 * Boots MainActivity through Page and checks that the bridge registered all five named plugins. It
 * then sends a Dev check call through the JavaScript interface and reads the reply, which must
 * echo the callback id.
 */
package app.galrero.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithFivePluginsAndAnswersDevCheck() throws Exception {
        Page page = new Page();
        for (String plugin : new String[] {"SpeechRecognition", "Dev", "LocationPermission", "SensorRotation", "ClearCache"}) {
            assertNotNull(plugin, page.controller.get().getBridge().getPlugin(plugin));
        }

        String id = page.post("Dev", "check", "{}");
        JSONObject reply = page.reply(id);
        assertEquals(id, reply.getString("callbackId"));
        // No ADB setting is written in this test, unlike PluginsTest, so the check reports false.
        assertFalse(reply.getJSONObject("data").getBoolean("DevModeEnabled"));
    }
}
