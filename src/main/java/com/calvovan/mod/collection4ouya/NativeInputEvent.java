/*
 * Holds one input event as a type, code and value.
 */
package com.calvovan.mod.collection4ouya;

public class NativeInputEvent {
    public int type;
    public int code;
    public int value;
}
