// Plain stand-in for the Nokia UI API's DeviceControl (on no registry): the backlight is a device, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
