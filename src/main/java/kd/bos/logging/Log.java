/*
 * Minimal logging contract with info and error levels.
 */
package kd.bos.logging;

/**
 * 日志接口：消息中的 {} 依次由参数填入，最后一个参数为 Throwable 时输出其堆栈
 */
public interface Log {

    void info(String msg, Object... args);

    void error(String msg, Object... args);
}
