package com.fendenex.environet.evo.facilities.svc;

/**
 * How a Modbus gateway processes what it receives; PACKET turns the gateway's packet mode on.
 */
public enum ProcessMode {
    PACKET
}
