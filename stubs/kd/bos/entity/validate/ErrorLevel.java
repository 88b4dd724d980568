/*
 * Stand-in for the platform: how grave an operation error is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
