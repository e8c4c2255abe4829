// Plain stand-in for a phone's acceleration sensor: MicroEmulator's Connector.open serves "sensor:" URLs
// from this class. It reports one three-channel sensor; setReading(x, y, z) hands the registered
// DataListener one sample per channel, on the caller's thread.
package org.microemu.cldc.sensor;

import javax.microedition.sensor.*;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection, SensorInfo {
    public static final String QUANTITY = "acceleration";
    private static final String[] AXES = { "axis_x", "axis_y", "axis_z" };
    private static volatile Connection open;
    private volatile DataListener listener;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts) {
        return this;
    }

    public String getUrl() {
        return "sensor:" + QUANTITY;
    }

    public ChannelInfo[] getChannelInfos() {
        return channels(0, 0, 0);
    }

    public void setDataListener(DataListener l, int bufferSize) {
        listener = l;
        open = this;
    }

    public void close() {
        if (open == this) open = null;
    }

    /** Delivers one reading (in milli-g) to the listener; false if no sensor connection has one. */
    public static boolean setReading(int x, int y, int z) {
        Connection c = open;
        DataListener l = c == null ? null : c.listener;
        if (l == null) return false;
        l.dataReceived(c, channels(x, y, z), false);
        return true;
    }

    private static Channel[] channels(int x, int y, int z) {
        return new Channel[] { new Channel(0, x), new Channel(1, y), new Channel(2, z) };
    }

    private static final class Channel implements ChannelInfo, Data {
        private final int axis, value;

        Channel(int axis, int value) {
            this.axis = axis;
            this.value = value;
        }

        public String getName() {
            return AXES[axis];
        }

        public ChannelInfo getChannelInfo() {
            return this;
        }

        public int[] getIntValues() {
            return new int[] { value };
        }
    }
}
