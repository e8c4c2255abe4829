/*
 * Reads the phone's accelerometer through the sensor API and turns each sample into a screen
 * rotation and an acceleration for GameState. The constructor opens the connection and registers
 * this object as its listener. dataReceived then stores one value per axis by matching channel
 * names, picks rotation 0, 1 or 2 from gravity thresholds and, when tilt steering is on, swaps
 * axes to suit the rotation. close releases the connection.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

final class SensorReader implements DataListener
{
    /**
     * Latest value per axis, indexed in the order of channelNames.
     */
    private int[] axisValues;
    private String[] channelNames;
    private SensorConnection connection;
    
    public SensorReader()
    {
        axisValues = new int[3];
        channelNames = new String[3];
        openSensor();
    }
    
    /**
     * Keeps the URL and channel names of the last acceleration sensor listed; if any sensor lacks
     * exactly three channels it returns before opening, leaving connection null, which close()
     * allows for.
     */
    private void openSensor()
    {
        final SensorInfo[] infos = SensorManager.findSensors(
            "acceleration",
            SensorInfo.CONTEXT_TYPE_USER);
        String url = null;
        
        for (int i = 0; i < infos.length; i++)
        {
            SensorInfo info = infos[i];
            url = info.getUrl();
            
            final ChannelInfo[] channelInfos = info.getChannelInfos();
            if (channelInfos.length != 3)
            {
                System.out.println(
                    "Should support 3 channels but reports " +
                    channelInfos.length);
                return;
            }
            
            for (int j = 0; j < channelInfos.length; j++)
            {
                channelNames[j] = channelInfos[j].getName();
            }
        }
        
        try
        {
            connection = (SensorConnection)Connector.open(url);
            // A buffer size of 1 makes each callback carry a single value per channel.
            connection.setDataListener(this, 1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void dataReceived(SensorConnection connection, Data[] data, boolean isDataLost)
    {
        for (int i = 0; i < data.length; i++)
        {
            if (data[i].getChannelInfo().getName().compareTo(channelNames[0]) == 0)
            {
                axisValues[0] = data[i].getIntValues()[0];
            }
            else if (data[i].getChannelInfo().getName().compareTo(channelNames[1]) == 0)
            {
                axisValues[1] = data[i].getIntValues()[0];
            }
            else if (data[i].getChannelInfo().getName().compareTo(channelNames[2]) == 0)
            {
                axisValues[2] = data[i].getIntValues()[0];
            }
        }
        
        // Values between the thresholds leave the rotation unchanged: x = 700 with y = 50 selects
        // rotation 1, while x = 400 selects nothing.
        if (GameState.abs(axisValues[1]) < 100) // horizontal
        {
            if (axisValues[0] >= 600)
            {
                GameState.setSensorRotation(1);
            }
            else if (axisValues[0] <= -600)
            {
                GameState.setSensorRotation(2);
            }            
        }
        else if (GameState.abs(axisValues[0]) < 100) // vertical
        {
            if (axisValues[1] >= 600)
            {
                //PHONE STRAIGHT UP
                GameState.setSensorRotation(0);
            }
        }
        
        if (GameState.isTiltSteering())
        {
	        if (GameState.getRotation() == 1)
	        {
	            // Rotates the axes in place: with rotation 1, x = 700, y = 50 becomes x = -50, y =
	            // 700.
	            final int up = axisValues[1];
	            axisValues[1] = axisValues[0];
	            axisValues[0] = -up;
	        }
	        else if (GameState.getRotation() == 2)
	        {
	            // The opposite turn: x = 700, y = 50 becomes x = 50, y = -700.
	            final int up = axisValues[1];
	            axisValues[1] = -axisValues[0];
	            axisValues[0] = up;
	        }            	
            
            GameState.setAccel(axisValues[0], axisValues[1], axisValues[2]);
        }
        else
        {
        	// Without tilt steering the reported acceleration is always zero.
        	GameState.setAccel(0, 0, 0); 
        }
    }
    
    public final void close()
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception ex)
        {
        }
    }
}
