/*
 * Holds when a pop-up message may show: the event that fires it, a repeat flag, and a start and
 * end time.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public final class PopTrigger {
    private String event = "receive";
    private boolean repeat = false;
    private long endTime = 0;
    private long startTime = 0;

    public final void reset(long updateTime, long nextPing) {
        // The window length in seconds is max(2 × nextPing, 86400): nextPing 3600 gives 86400 and
        // nextPing 86400 gives 172800; endTime adds that length × 1000 ms to updateTime.
        long validTime = nextPing * 2 > 86400 ? nextPing * 2 : 86400;
        this.event = "receive";
        this.startTime = updateTime;
        this.endTime = (validTime * 1000) + updateTime;
    }

    public final boolean parse(JSONObject etJson, long updateTime, long nextPing) {
        boolean ret = false;
        String event = etJson.optString("on");
        // "visit" also needs a non-empty "url", which is not stored; any other event name rejects
        // the trigger.
        if (event.equals("receive") || event.equals("startup") || event.equals("search")) {
            this.event = event;
        } else if (event.equals("visit")) {
            this.event = event;
            if (TextUtils.isEmpty(etJson.optString("url"))) {
                return false;
            }
        } else {
            return false;
        }

        this.repeat = etJson.optBoolean("loop");

        // A non-zero "after" or "before" is stored as given, without conversion.
        if (etJson.optLong("after") != 0) {
            this.startTime = etJson.optLong("after");
        } else {
            this.startTime = updateTime;
        }

        long validTime = nextPing * 2 > 86400 ? nextPing * 2 : 86400;
        if (etJson.optLong("before") != 0) {
            this.endTime = etJson.optLong("before");
        } else {
            this.endTime = (validTime * 1000) + updateTime;
        }

        ret = true;
        return ret;
    }


    public final String getEvent() {
        return this.event;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final long getStartTime() {
        return this.startTime;
    }
}
