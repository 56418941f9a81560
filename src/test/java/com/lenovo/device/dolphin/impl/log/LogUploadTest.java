/*
 * Turns log collecting on, then runs one cloud border detection and sends one feedback message. It
 * polls the stub server's statistics bodies until the metrics, the function records and the
 * feedback have each arrived. tearDown puts back the static switches the test changed.
 */
package com.lenovo.device.dolphin.impl.log;

import com.lenovo.device.dolphin.cloudstub.CloudServer;
import com.lenovo.device.dolphin.sdk.Cloud;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.model.DocType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.lenovo.device.dolphin.sdk.TestImages.pageImage;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @After
    public void tearDown() throws Exception {
        Cloud.disconnect();
        LogCollecter.setIsEnabled(false);
        // Restores the 16384-byte threshold; the test drops it to 1, and the field is static and
        // shared with later tests.
        LogController.maxFileSize = 16 * 1024;
    }

    private static String awaitUpload(CloudServer server, String part) throws Exception {
        // Makes up to 300 checks 100 ms apart, about 30 seconds in all; each pass rescans every
        // body received so far, so arrival order does not matter.
        for (int i = 0; i < 300; i++) {
            List<String> sent = server.statistics();
            for (String body : sent) {
                if (body.contains(part)) {
                    return body;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing with " + part + " uploaded: " + server.statistics());
    }

    @Test
    public void functionRecordsMetricsAndFeedbackAreUploaded() throws Exception {
        CloudServer server = Cloud.connect();
        LogController.statsUrl = server.statisticsUrl();
        // upload every record at once rather than when a file reaches 16 KB
        LogController.maxFileSize = 1;
        LogCollecter.setIsEnabled(true);

        // This one call is expected to log both a borderDetect and an imageUpload function record.
        Dolphin.getInstance().getImageEngine(Dolphin.EngineType.CLOUD)
                .detectBorder(pageImage(20), DocType.DOCUMENT, null);
        FeedbackCollector.collect("reader@example.com", "the border was right");

        assertTrue(awaitUpload(server, "\"metrics\"").contains("\"sdk.version\":\"1.1\""));
        String functions = awaitUpload(server, "\"function\":\"borderDetect\"");
        assertTrue(functions.startsWith("{\"functions\":["));
        // No assertion is needed here, because awaitUpload throws if no such record arrives in
        // time.
        awaitUpload(server, "\"function\":\"imageUpload\"");
        assertTrue(awaitUpload(server, "{\"feedback\":[").contains("\"content\":\"the border was right\""));
    }
}
