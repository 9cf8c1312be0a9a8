// Stand-in for the platform's Account: a data centre of a tenant.
package kd.bos.dc.api.model;

public class Account {
    public Account(String accountId, String tenantId) {
    }
}
