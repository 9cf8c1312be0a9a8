// Stand-in for the platform's StringUtils.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
