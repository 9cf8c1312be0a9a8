// Stand-in for the platform's RequestContext: org, user, language, account, tenant and session of the current call.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * A single context is shared by every thread in this stub, while the platform keeps the
     * context of each request for its own thread.
     */
    private static RequestContext current = new RequestContext();
    private long orgId;
    private long currUserId;
    private Lang lang = Lang.zh_CN;
    private String accountId;
    private String tenantId;
    private String globalSessionId;

    public static RequestContext get() {
        return current;
    }

    /** Starts a new call context, as the platform does for each request. */
    public static RequestContext create() {
        current = new RequestContext();
        return current;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
