package com.nokia.mid.appl.adreply;

/**
 * Created by the MIDlet at its start; the present parts call none of its members.
 */
public class MessageQueue {
}
