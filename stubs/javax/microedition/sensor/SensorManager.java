// Plain stand-in for the JSR-256 sensor API (on no registry): only what SensorReader calls.
package javax.microedition.sensor;

import org.microemu.cldc.sensor.Connection;

public final class SensorManager {
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        boolean any = (quantity == null || Connection.QUANTITY.equals(quantity))
            && (contextType == null || SensorInfo.CONTEXT_TYPE_USER.equals(contextType));
        return any ? new SensorInfo[] { new Connection() } : new SensorInfo[0];
    }
}
