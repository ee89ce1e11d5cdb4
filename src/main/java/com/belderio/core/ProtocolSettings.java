/*
 * Process-wide mutable holder for the current protocol name, empty until set.
 */
package com.belderio.core;

/**
 * Holds the name of the protocol in use ("P1", "P3", "P5", ...); MainActivity sets it from the
 * "currentProto" preference on every resume.
 */
public class ProtocolSettings {
    public static String currentProtocol = "";
}
