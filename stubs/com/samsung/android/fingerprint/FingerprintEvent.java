/*
 * Stand-in for the device's vendor framework class FingerprintEvent (what the fingerprint service
 * sends its client). A test builds one to play the sensor: eventId 11 ready, 12 capture start,
 * 13 finished (eventResult 0 match, -1 no match), 14 status, 1013 swipe speed.
 */
package com.samsung.android.fingerprint;

public class FingerprintEvent {
    public int eventId;
    public int eventStatus;
    public int eventResult;
    public int imageQuality;
    public int swipeSpeed;
    public String imageQualityFeedback;

    public FingerprintEvent(int eventId, int eventStatus, int eventResult) {
        this.eventId = eventId;
        this.eventStatus = eventStatus;
        this.eventResult = eventResult;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public int getSwipeSpeed() {
        return swipeSpeed;
    }

    public String getImageQualityFeedback() {
        return imageQualityFeedback;
    }
}
