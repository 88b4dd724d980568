/*
 * Stand-in for the platform: messages to users; the stand-in keeps each message in the journal.
 */
package kd.bos.servicehelper.message;

import java.util.List;

import kd.bos.context.Journal;

public class MessageServiceHelper {

    public static void sendMessage(List<Long> receivers, String title, String content) {
        Journal.add("message", "to " + receivers + ": " + title + " - " + content);
    }
}
