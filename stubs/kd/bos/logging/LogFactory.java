/*
 * Stand-in for the platform: program logs, written to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String text, Object... args) {
                write("INFO", text, args);
            }

            @Override
            public void error(String text, Throwable e) {
                // Writes only the throwable's string form and no stack trace, unlike the
                // platform's logger.
                write("ERROR", text + " " + e);
            }

            @Override
            public void error(String text, Object... args) {
                write("ERROR", text, args);
            }

            private void write(String level, String text, Object... args) {
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + text);
            }
        };
    }
}
