/*
 * Carries a new SSID string as an event object with one public field.
 */
package com.torsavio.visions;

public class UpdateSSIDEvent {
    public String ssid;

    public UpdateSSIDEvent(String ssid) {
        this.ssid = ssid;
    }
}
