/*
 * Holds the four strings of one banner line, which TrumpetHandler passes as format arguments to
 * its banner text. The count is a string too, so it is shown exactly as given.
 */
package com.evnolio.live.present.bean;

/**
 * One gift banner line: who sent how many of which gift to whom.
 */
public class Trumpet {
    private String sender;
    private String receiver;
    private String present;
    private String count;

    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getReceiver() { return receiver; }
    public void setReceiver(String receiver) { this.receiver = receiver; }
    public String getPresent() { return present; }
    public void setPresent(String present) { this.present = present; }
    public String getCount() { return count; }
    public void setCount(String count) { this.count = count; }
}
