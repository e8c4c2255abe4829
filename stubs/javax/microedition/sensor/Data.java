// Plain stand-in for the JSR-256 sensor API (on no registry): only what SensorReader calls.
package javax.microedition.sensor;

public interface Data {
    ChannelInfo getChannelInfo();

    int[] getIntValues();
}
