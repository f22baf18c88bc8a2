package com.opera.mini.android;

/**
 * Takes a pushed message.
 */
public interface PushMessageHandler {
    /**
     * True when the message was handled.
     */
    boolean handle(String message);
}
