/*
 * The serial ports of the machine, as jSerialComm lists them: the port's system name and its
 * description, for the port setting and for the search of a DGT board.
 */
package com.sytania;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.List;

/**
 * Le porte seriali del sistema.
 */
public final class EboardPorts {

    /** Una porta: il nome di sistema e la descrizione. */
    public record Port(String name, String description) {
    }

    private EboardPorts() {
    }

    public static List<Port> list() {
        return Arrays.stream(SerialPort.getCommPorts())
                .map(port -> new Port(port.getSystemPortName(), port.getPortDescription()))
                .toList();
    }
}
