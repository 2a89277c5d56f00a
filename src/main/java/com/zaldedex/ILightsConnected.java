/*
 * Declares one no-argument callback, onLightsConnected, for implementers to be notified through.
 */
package com.zaldedex;

public interface ILightsConnected {

    void onLightsConnected();

}
