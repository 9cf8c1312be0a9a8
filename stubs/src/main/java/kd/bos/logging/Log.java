// Stand-in for the platform's Log: "{}" placeholders over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        // info logs at FINE, which java.util.logging's default INFO level hides, unlike the
        // platform's info level.
        log(Level.FINE, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    private void log(Level level, String message, Object... args) {
        if (logger.isLoggable(level)) {
            for (Object arg : args) {
                message = arg instanceof Throwable ? message + " " + arg : message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
            logger.log(level, message);
        }
    }
}
