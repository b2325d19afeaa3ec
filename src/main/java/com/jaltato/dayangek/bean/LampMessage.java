package com.jaltato.dayangek.bean;

/**
 * One entry of the lamp page's menus: the command and value that it sends to a lamp of the given
 * device type, and the name shown for it. Command 0xAA marks a mode entry.
 */
public class LampMessage {
    public int deviceType;
    public int value;
    public int command;
    public String name;

    public LampMessage(int deviceType, int value, int command, String name) {
        this.deviceType = deviceType;
        this.value = value;
        this.command = command;
        this.name = name;
    }
}
