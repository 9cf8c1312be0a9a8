// Stand-in for the platform's TelephoneVerifyResult.
package kd.bos.i18n.api.model;

import java.util.Map;

public class TelephoneVerifyResult {
    private final boolean verifySuccess;
    private final Map<String, String> verifyResult;

    public TelephoneVerifyResult(boolean verifySuccess, Map<String, String> verifyResult) {
        this.verifySuccess = verifySuccess;
        this.verifyResult = verifyResult;
    }

    public boolean isVerifySuccess() {
        return verifySuccess;
    }

    public Map<String, String> getVerifyResult() {
        return verifyResult;
    }
}
