package com.weldenor.aladdinmobile.http;

/**
 * A text sent over the UDP link; only the text itself goes on the wire.
 */
public class Message {

    private String sender;
    private String text;

    public Message(String sender, String text) {
        this.sender = sender;
        this.text = text;
    }

    @Override
    public String toString() {
        // A null text makes this return null, not a string.
        return text;
    }

}
