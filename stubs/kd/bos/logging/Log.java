/*
 * Stand-in for the platform: a program log; "{}" in a text takes the next argument.
 */
package kd.bos.logging;

public interface Log {

    void info(String text, Object... args);

    void error(String text, Throwable e);

    void error(String text, Object... args);
}
