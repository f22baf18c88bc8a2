package com.opera.mini.android;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadStatisticsTest {
    private static JSONObject stats(DownloadStatistics statistics) throws Exception {
        return new JSONObject("{" + statistics.takeStatsJson() + "}").getJSONObject("dlstat");
    }

    /** -622 takes the report and -623 clears it. */
    @Test
    public void statisticsCountStartsAndCompletions() throws Exception {
        DownloadStatistics statistics = DownloadStatistics.getInstance(RuntimeEnvironment.getApplication());
        statistics.reset();
        statistics.recordStart("http://apl.oupeng.com/a.apk");
        statistics.recordStart("http://example.com/b.zip");
        statistics.recordComplete("http://apl.oupeng.com/a.apk", new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.apk").getPath());
        JSONObject json = stats(statistics);
        assertEquals(2, json.getJSONObject("dlStart").length());
        assertEquals(1, json.getJSONObject("dlStart").getInt("other"));
        assertEquals(1, json.getJSONObject("dlComp").getInt("apl"));
        // not a package the device can read
        assertEquals(1, json.getJSONObject("dlComp").getInt("aplivld"));
        assertEquals(35, json.getInt("apil"));

        // what comes while the report is out is kept for the next one
        statistics.recordStart("http://gpl.oupeng.com/c.apk");
        statistics.reset();
        json = stats(statistics);
        assertEquals("{\"gpl\":1}", json.getJSONObject("dlStart").toString());
        assertEquals(0, json.getJSONObject("dlComp").length());
    }
}
