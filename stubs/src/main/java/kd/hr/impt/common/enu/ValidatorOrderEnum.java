// Stand-in for the HR import framework's ValidatorOrderEnum: when a validator runs.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    AFTER
}
