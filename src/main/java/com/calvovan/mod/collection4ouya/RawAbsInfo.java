/*
 * Holds one axis's index, current value, range, fuzz, flat and resolution.
 */
package com.calvovan.mod.collection4ouya;

public class RawAbsInfo {
    int index, value, minimum, maximum, fuzz, flat, resolution;
}
