/*
 * Error codes, each holding a String.format pattern.
 */
package kd.bos.exception;

/**
 * 错误码：每个错误码带一个消息格式，参数由 KDException 填入
 */
public enum BosErrorCode {

    minioInitError("MinIO init error: %s"),

    /**
     * A bare %s pattern, so the caller's first argument becomes the whole message.
     */
    minioBucketNotExist("%s");

    private final String message;

    BosErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
