/*
 * Command codes carried in KVRequest.command; KVStore.processRequest switches on them, and any
 * other code gets ERR_UNKNOWN.
 */
package com.s30328141.CPEN431.A3;

/***
 * Command Type
 */
public final class CmdTypes {
    static final int CMD_PUT = 0x01;
    static final int CMD_GET = 0x02;
    static final int CMD_REMOVE = 0x03;
    static final int CMD_SHUTDOWN = 0x04;
    static final int CMD_WIPEOUT = 0x05;
    static final int CMD_IS_ALIVE = 0x06;
    static final int CMD_GET_PID = 0x07;
    static final int CMD_GET_MEMBER_COUNT = 0x08;
}
