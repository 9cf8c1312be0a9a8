// Stand-in for the platform's KDBizException: a business error carrying its message.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args));
    }
}
