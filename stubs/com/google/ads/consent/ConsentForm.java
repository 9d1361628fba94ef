// Stand-in for the Google consent SDK (com.google.ads.consent): ConsentForm.
// The form loads at once; shown, the user picks non-personalized ads and the form closes.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private boolean loaded;
    private boolean showing;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
    }

    public void load() {
        standin.ads.AdStandIn.post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (!loaded) {
            standin.ads.AdStandIn.post(() -> listener.onConsentFormError("Consent form is not ready to be displayed."));
            return;
        }
        showing = true;
        standin.ads.AdStandIn.post(() -> {
            listener.onConsentFormOpened();
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            showing = false;
            listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
        });
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        /**
         * The privacy URL is ignored, and the two option methods below return the builder
         * unchanged, while the real form uses them to choose which ad options it offers.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
