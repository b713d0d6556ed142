/*
 * Unchecked exception whose message is the error code's pattern formatted with the given
 * arguments, optionally wrapping a cause.
 */
package kd.bos.exception;

/**
 * 业务异常：消息由错误码的格式与参数生成
 */
public class KDException extends RuntimeException {

    public KDException(Throwable cause, BosErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args), cause);
    }

    public KDException(BosErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }
}
