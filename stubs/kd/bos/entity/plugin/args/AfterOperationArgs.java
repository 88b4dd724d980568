/*
 * Stand-in for the platform: what an operation plug-in gets after the operation's transaction.
 */
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
