// Stand-in for the Tapjoy SDK (com.tapjoy): TJPrivacyPolicy.
package com.tapjoy;

public class TJPrivacyPolicy {
    private Boolean subjectToGDPR;
    private String userConsent;
    private Boolean belowConsentAge;

    public void setSubjectToGDPR(boolean gdprApplicable) {
        this.subjectToGDPR = gdprApplicable;
    }

    public Boolean getSubjectToGDPR() {
        return subjectToGDPR;
    }

    public void setUserConsent(String consent) {
        this.userConsent = consent;
    }

    public String getUserConsent() {
        return userConsent;
    }

    public void setBelowConsentAge(boolean isBelowConsentAge) {
        this.belowConsentAge = isBelowConsentAge;
    }
}
