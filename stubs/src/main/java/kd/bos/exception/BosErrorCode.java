// Stand-in for the platform's BosErrorCode.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("{0}");
}
