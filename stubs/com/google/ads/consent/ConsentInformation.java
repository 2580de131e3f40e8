// Stand-in for the ad consent SDK's ConsentInformation: no consent server can be reached here, so
// it keeps the status it was last given (UNKNOWN at first), one per app, and treats the device's
// location as unknown.
package com.google.ads.consent;

import android.content.Context;

import java.util.WeakHashMap;

public class ConsentInformation {
    private static final WeakHashMap<Context, ConsentInformation> INSTANCES = new WeakHashMap<>();

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        ConsentInformation information = INSTANCES.get(app);
        if (information == null) {
            information = new ConsentInformation();
            INSTANCES.put(app, information);
        }
        return information;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(consentStatus);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
