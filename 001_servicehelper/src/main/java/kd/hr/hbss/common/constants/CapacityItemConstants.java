package kd.hr.hbss.common.constants;

/**
 * 能力素质项常量
 */
public interface CapacityItemConstants {
}
