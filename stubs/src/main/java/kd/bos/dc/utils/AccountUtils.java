// Stand-in for the platform's AccountUtils.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }
}
