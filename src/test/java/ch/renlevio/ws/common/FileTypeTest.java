/*
 * Checks that FileType keeps an empty body as an empty string when read from JSON, and that raw
 * bytes are written into the body string.
 */
package ch.renlevio.ws.common;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The web-service file type as a request carries it. */
public class FileTypeTest {

    @Test
    public void aFileReadWithoutBodyIsWrittenBackWithAnEmptyBody() throws Exception {
        FileType file = new FileType(new JSONObject("{\"name\":\"plan.png\",\"body\":\"\"}"));
        assertEquals("", file.getData().getString("body"));
        assertEquals("AQI=", new FileType(new byte[] {1, 2}, "a").getData().getString("body"));
    }
}
