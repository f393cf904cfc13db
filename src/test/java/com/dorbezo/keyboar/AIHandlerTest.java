/*
 * Before each test, the endpoint is started on a free port, ai.primary.url points at it, and the
 * keyboard is activated on a new device before a host is built. After each test the endpoint stops
 * and the property is cleared, so no later test reaches a closed port. The tests cover an answered
 * reply on a selection, the free-use countdown to refusal, no selection, and a failed connection.
 */
package com.dorbezo.keyboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import aiendpoint.AIEndpointStub;

/** The AI keys, against the stand-in endpoint, which answers with the prompt it was sent. */
@RunWith(RobolectricTestRunner.class)
public class AIHandlerTest {
    private HttpServer endpoint;
    private KeyboardHost host;

    @Before
    public void startEndpointAndKeyboard() throws Exception {
        endpoint = AIEndpointStub.start(0);
        System.setProperty("ai.primary.url",
                "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/");
        // Activation comes first: a host built without it has no keys and refuses every key.
        KeyboardHost.activate();
        host = new KeyboardHost();
    }

    @After
    public void stopEndpoint() {
        endpoint.stop(0);
        System.clearProperty("ai.primary.url");
    }

    /** Presses the key with "XYZ" selected in "abc XYZ" and waits for the reply to be typed. */
    private void pressOnSelection(int code, boolean answered) throws InterruptedException {
        host.field.setText("abc XYZ");
        host.field.setSelection(4, 7);
        host.press(code);
        if (answered) {
            // The reply repeats the prompt, which ends with the selected text, so it has arrived
            // when the field is longer than its 7 starting characters and ends with "XYZ".
            // idleUntil gives up after 400 rounds of 25 ms without failing, leaving the assertions
            // to catch a missing reply.
            KeyboardHost.idleUntil(() -> host.text().length() > 7 && host.text().endsWith("XYZ"));
        }
    }

    @Test
    public void eachKeyReplacesSelectionWithItsReplyUntilFreeUsesEnd() throws Exception {
        // Each pair is a key code and the text the field must start with: "abc " is kept and the
        // selection is replaced by a reply that opens with that key's prompt. The last two rows
        // check only the prompt's first word.
        String[][] keys = {{"-300", "abc صحح الأخطاء"}, {"-302", "abc اجب عن السؤال"},
                {"-304", "abc وسّع النص"}, {"-300", "abc صحح"}, {"-302", "abc اجب"}};
        for (int i = 0; i < keys.length; i++) {
            pressOnSelection(Integer.parseInt(keys[i][0]), true);
            // The countdown shown goes 4, 3, 2, 1, 0 as i goes from 0 to 4, five answered presses
            // in all.
            assertTrue(ShadowToast.showedToast("متبقي " + (4 - i) + " مرات مجانية"));
            assertTrue(host.text(), host.text().startsWith(keys[i][1]));
            assertTrue(host.text(), host.text().endsWith(": XYZ"));
        }

        // The sixth press is refused, so nothing is awaited and the field keeps "abc XYZ".
        pressOnSelection(-304, false);
        assertEquals("لقد تجاوزت الحد المسموح به من الاستخدامات المجانية",
                ShadowToast.getTextOfLatestToast());
        assertEquals("abc XYZ", host.text());
    }

    @Test
    public void nothingSelectedAsksForSelection() throws Exception {
        // With only a caret after "a" and nothing selected, the AI key leaves the text as it was.
        host.press('a', -302);
        assertEquals("الرجاء تحديد نص أولاً", ShadowToast.getTextOfLatestToast());
        assertEquals("a", host.text());
    }

    @Test
    public void unreachableEndpointShowsConnectionError() throws Exception {
        // Stopping the endpoint before the press makes the request fail; the error toast is
        // awaited, then checked for its prefix followed by ": ".
        endpoint.stop(0);
        host.field.setText("abc XYZ");
        host.field.setSelection(4, 7);
        host.press(-304);
        KeyboardHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("خطأ في الاتصال"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطأ في الاتصال: "));
        assertEquals("abc XYZ", host.text());
    }
}
