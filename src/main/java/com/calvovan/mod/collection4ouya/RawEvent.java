/*
 * Holds one raw input event (type, code and value) exchanged with the native methods.
 */
package com.calvovan.mod.collection4ouya;

public class RawEvent {
    int type, code, value;
}
