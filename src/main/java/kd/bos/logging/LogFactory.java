/*
 * Wraps the SLF4J logger for a class in a Log, forwarding every call with its arguments unchanged,
 * so SLF4J does the placeholder filling and prints a trailing Throwable.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂：交由 SLF4J 输出
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                logger.info(msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                logger.error(msg, args);
            }
        };
    }
}
