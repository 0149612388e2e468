// Stand-in for the MOGA SDK's listener type that a game's handler implements (a host program's
// class): the module only looks the type up.
package com.bda.controller;

public interface ControllerListener {
}
