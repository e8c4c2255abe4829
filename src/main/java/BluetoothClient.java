/*
 * Runs Bluetooth link tasks on background threads, each instance doing the one task its mode
 * selects in run(). Finding a game connection takes steps: an inquiry collects nearby devices of
 * major class 512, a service search asks each one for records carrying one UUID, and
 * connectService opens an L2CAP link to the first record and starts a receiver that hands each
 * packet to GameState. Blocking steps and stack callbacks meet on the listener object's monitor
 * through shared static flags. Each step reports a numeric status to GameState handlers, and later
 * steps rely on state left by the inquiry.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Implements Bluetooth functionality.
 */
public final class BluetoothClient implements Runnable, DiscoveryListener
{
    /**
     * Set true when the receive loop starts and false when it ends on an IOException; the false is
     * written under GameState.eventLock together with the notify, so a thread waiting on that lock
     * sees both.
     */
    static volatile boolean running;
    
    /**
     * Selects the task run() performs: 0 receive loop, 1 GameState.connect, 3 inquiry, 4 service
     * search, 5 connect to the first record, 6 connect unless a cancel was requested; any other
     * value, including the 2 set by the private constructor, makes run() return at once.
     */
    private int mode;
    /**
     * Text of the IOException that ended the receive loop.
     */
    static String errorMessage;
    /**
     * The open link, held statically; the receive loop reads this field on each pass, and the
     * constructor taking a connection replaces it.
     */
    public static L2CAPConnection connection;
    
    /**
     * Sets only the mode; the static Bluetooth state that modes 4 to 6 read is left as the earlier
     * steps made it.
     */
    public BluetoothClient(int mode)
    {
        this.mode = mode;
    }

    /**
     * Returns 0 when at least one device was found, 1 on a stack error, 4 when none was found and
     * 8 when the inquiry was cancelled; lastError is cleared in every case except the stack error.
     */
    private static int runInquiry()
    {
        LocalDevice localDevice;
        
        // disable discoverability
        try
        {
            // Turning discoverability off may throw BluetoothStateException, which ends the
            // inquiry with status 1 before any state is reset.
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        }
        catch (BluetoothStateException ex)
        {
            GameState.lastError = ex.toString();
            return 1;
        }
        
        // clear any leftover objects
        agent = localDevice.getDiscoveryAgent();
        // The private constructor replaces the devices and serviceRecords vectors, so results of
        // any earlier inquiry or search are dropped here; the new object is both the listener the
        // stack calls back and the monitor the waits below use.
        discoveryListener = new BluetoothClient();
        
        // init state
        try
        {
            // The flag is reset and the inquiry started while holding this monitor, so
            // inquiryCompleted cannot notify before this thread waits: its notify needs the same
            // monitor, which wait() releases.
            synchronized (discoveryListener)
            {
                // wait for the inquiry to complete
                inquiryDone = false;
                agent.startInquiry(
                    DiscoveryAgent.GIAC,
                    discoveryListener);
                // Looping on the flag rather than waiting once guards against wakeups that are not
                // the completion callback; interruptions are ignored and the wait resumes.
                while (!inquiryDone)
                {
                    try
                    {
                        discoveryListener.wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                
                // return status based on the inquiry result
                if (inquiryCanceled)
                {
                    GameState.lastError = null;
                    return 8;
                }
            }
        }
        catch (BluetoothStateException ex)
        {
            GameState.lastError = ex.toString();
            return 1;
        }
        
        // Devices were added by deviceDiscovered during the wait; an inquiry that saw only
        // non-phone devices leaves the vector empty and yields 4.
        if (devices.size() == 0)
        {
            // no devices found
            GameState.lastError = null;
            return 4;
        }
        
        GameState.lastError = null;
        return 0;
    }
    
    /**
     * Searches the devices from the last inquiry one at a time and returns 0 if any record was
     * collected, 1 on a stack error, 5 if none, 8 on cancel. Records accumulate across devices, so
     * three devices with one match each leave three records. Needs runInquiry to have set agent,
     * discoveryListener and devices first.
     */
    private static int runServiceSearch()
    {
        // -1 marks that no search is in flight, which cancelServiceSearch checks.
        searchId = -1;
        try
        {
            // iterate over devices
            final Enumeration devEnum = devices.elements();
            while (devEnum.hasMoreElements())
            {
                final RemoteDevice device = (RemoteDevice)devEnum.nextElement();
                
                // As in runInquiry, the flag reset, search start and wait share the listener's
                // monitor so serviceSearchCompleted's notify is not missed.
                synchronized (discoveryListener)
                {
                    // begin scanning
                    serviceSearchDone = false;
                    // Attribute IDs requested for each matching record, in addition to the default
                    // attributes the stack returns.
                    final int[] attrIds = new int[]
                    {
                        256,
                        257,
                        258,
                    };
                    // Only records carrying this UUID are reported.
                    final UUID[] uuids = new UUID[]
                    {
                        new UUID("177c33e0635411dbbd130800200c9a66", false),
                    };
                    
                    // The returned transaction ID is stored so cancelServiceSearch can end this
                    // search.
                    searchId = agent.searchServices(
                        attrIds, uuids,
                        device, discoveryListener);
    
                    // wait for service search to finish
                    while (!serviceSearchDone)
                    {
                        try
                        {
                            discoveryListener.wait();
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                    
                    // A cancel stops the whole loop, so devices not yet searched are skipped while
                    // records already collected stay in the vector.
                    if (serviceSearchCanceled)
                    {
                        // cancelled
                        GameState.lastError = null;
                        return 8;
                    }
                }
            }
        }
        catch (BluetoothStateException ex)
        {
            GameState.lastError = ex.toString();
            return 1;
        }
        
        // success only if a match is found
        if (serviceRecords.size() == 0)
        {
            // no services found
            GameState.lastError = null;
            return 5;
        }
        
        GameState.lastError = null;
        return 0;
    }
    
    /**
     * Ends a running inquiry; the stack then calls inquiryCompleted with INQUIRY_TERMINATED, which
     * makes runInquiry return 8. Before the first inquiry has created a listener this does
     * nothing.
     */
    public static void cancelInquiry()
    {
        if (discoveryListener != null)
        {
            agent.cancelInquiry(discoveryListener);
        }
    }
    
    /**
     * serviceSearchCompleted resets the ID to -1, so a call after the search has ended does
     * nothing.
     */
    public static void cancelServiceSearch()
    {
        if (searchId != -1)
        {
            agent.cancelServiceSearch(searchId);
        }
    }
    
    /**
     * connectService() - connects to the service represented by the given
     * service record.
     * 
     * @param record connection parameters
     * @return status code
     */
    private static int connectService(ServiceRecord record)
    {
        try
        {
            // No authentication or encryption is requested, and the false argument means this side
            // need not be master of the link.
            final L2CAPConnection newConnection = (L2CAPConnection)Connector.open(
                record.getConnectionURL(
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                    false));
            
            // start listening to the connection
            GameState.client = new BluetoothClient(newConnection);
            // The new instance is in mode 0 and has stored newConnection in the static connection
            // field, so this thread runs the receive loop on it.
            new Thread(GameState.client).start();
            
            GameState.lastError = null;
            return 0;
        }
        catch (IOException ex)
        {
            // I/O failures on open give status 3; any other exception gives 6.
            GameState.lastError = "Connector.open: " + ex.toString();
            return 3;
        }
        catch (Exception ex)
        {
            GameState.lastError = ex.toString();
            return 6;
        }
    }
    
    //
    // Internal state
    //
    private static DiscoveryAgent agent;
    /**
     * Listener and wait monitor created by each runInquiry; null until the first inquiry.
     */
    private static DiscoveryListener discoveryListener;
    /**
     * Written by inquiryCompleted on the stack's thread and read by runInquiry after its wait.
     */
    private static volatile boolean inquiryDone;
    private static volatile boolean inquiryCanceled;
    /**
     * Transaction ID of the running service search, or -1.
     */
    private static volatile int searchId;
    private static volatile boolean serviceSearchDone;
    private static volatile boolean serviceSearchCanceled;
    /**
     * Phone-class devices from the last inquiry, each listed once.
     */
    private static Vector devices;
    /**
     * Records from all service searches since the last inquiry, in the order they were appended.
     */
    private static Vector serviceRecords;
    
    /**
     * Used only as the discovery listener; mode 2 has no case in run().
     */
    private BluetoothClient()
    {
        mode = 2;
        
        // init vectors
        devices = new Vector();
        serviceRecords = new Vector();
    }
    
    /**
     * Stores the connection statically for the receive loop in run(); mode 0 selects that loop.
     */
    public BluetoothClient(L2CAPConnection connection)
    {
        mode = 0;
        BluetoothClient.connection = connection;
    }

    // DiscoveryListener implementations
    /**
     * Called by the Bluetooth stack when service request is completed.
     * 
     * @param transId the transaction ID for the completed service search
     * @param respCode the <code>DiscoveryListener</code> completion status or error code
     */
    public final void serviceSearchCompleted(int transId, int respCode)
    {
        // searchId is reset before the waiter is woken, so a cancel after completion sends
        // nothing.
        searchId = -1;
        serviceSearchDone = true;
        // Any other completion code, such as no records or an error, still counts as done and not
        // cancelled, and runServiceSearch goes on to the next device.
        serviceSearchCanceled = (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED);
        
        synchronized(this)
        {
            this.notify();
        }
    }
    
    /**
     * Register a device as it is discovered.
     * 
     * @param remoteDevice the discovered device
     * @param deviceClass the class of the discovered device
     */
    public final void deviceDiscovered(
        RemoteDevice remoteDevice,
        DeviceClass deviceClass)
    {
        // 0x200: phone major device class
        if (deviceClass.getMajorDeviceClass() ==
            512)
        {
            // contains keeps each device listed once even if it is reported again.
            if (!devices.contains(remoteDevice))
            {
                devices.addElement(remoteDevice);
            }
        }
    }
    
    /**
     * Called by the Bluetooth stack when services are discovered.
     * 
     * @param transId the transaction ID for this service search
     * @param records the service records discovered as a result of the search
     */
    public final void servicesDiscovered(
        int transId, ServiceRecord[] records)
    {
        // Walks the batch from its end, so records are appended in reverse: a batch A, B, C is
        // stored as C, B, A, which decides which record elementAt(0) later picks.
        for (int i = records.length; --i >= 0;)
        {
            serviceRecords.addElement(records[i]);
        }
    }

    /**
     * Called by the Bluetooth stack when device discovery is completed.
     */
    public final void inquiryCompleted(int discType)
    {
        inquiryDone = true;
        // Any other completion type, including an error, counts as done and not cancelled, so
        // runInquiry goes on to check the device count.
        inquiryCanceled = (discType == DiscoveryListener.INQUIRY_TERMINATED);
        
        synchronized(this)
        {
            this.notify();
        }
    }
    /**
     * Runs the task selected by the mode.
     */
    public final void run()
    {
        // dispatch the command according to the mode
        switch (mode)
        {
            case 0:
                running = true;
                try
                {
                    // Each packet gets its own 9-byte array, so a packet handed on is never
                    // overwritten by the next receive.
                    while (true)
                    {
                        final byte[] buffer = new byte[9];
                        // block, waiting for the next event
                        connection.receive(buffer);
                        
                        // A packet longer than 9 bytes loses its excess in receive, as the L2CAP
                        // API specifies. The reference is published under dataLock before
                        // eventLock's waiter is woken, so the waiter finds the new buffer.
                        synchronized (GameState.dataLock)
                        {
                        	GameState.receivedPacket = buffer;
                        }
                        synchronized (GameState.eventLock)
                        {
                        	GameState.eventLock.notify();
                        }                            
                    }
                }
                catch (IOException ex)
                {
                    // The loop ends only through this exception, for example when the link is
                    // closed.
                    errorMessage = ex.toString();
                    
                    synchronized (GameState.eventLock)
                    {
                        running = false;
                        GameState.eventLock.notify();
                    }
                }
                break;
                
            case 1:
                try
                {
                    // Runs the whole connection step through GameState; 0 means connected, any
                    // other code goes to onError.
                    final int status = GameState.connect();
                    // Holding GameState.canvas's monitor keeps these handlers from running at the
                    // same time as other code that locks that object.
                    synchronized (GameState.canvas)
                    {
                        switch (status)
                        {
                            case 0:
                                GameState.onConnected();
                                break;
                            default:
                                GameState.onError(status);
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // An unexpected exception is reported as status 6, the same code
                    // connectService uses.
                    GameState.lastError = e.toString();
                    GameState.onError(6);
                }
                break;
                
            case 3:
                try
                {
                    // Failures reach onInquiryError with 1, 4 or 8.
                    final int status = runInquiry();
                    synchronized (GameState.canvas)
                    {
                        switch (status)
                        {
                            case 0:
                                GameState.onInquiryDone();
                                break;
                            default:
                                GameState.onInquiryError(status);
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                    GameState.lastError = e.toString();
                    GameState.onError(6);
                }
                break;
                
            case 4:
                try
                {
                    // Relies on a prior mode 3 run having filled the device list; failures reach
                    // onServiceError with 1, 5 or 8.
                    final int status = runServiceSearch();
                    synchronized (GameState.canvas)
                    {
                        switch (status)
                        {
                            case 0:
                                GameState.onServicesFound();
                                break;
                            default:
                                GameState.onServiceError(status);
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                    GameState.lastError = e.toString();
                    GameState.onError(6);
                }
                break;
                
            case 5:
                try
                {
                    // Connects to the first collected record; with no records elementAt throws and
                    // the catch reports status 6.
                    final int status = connectService((ServiceRecord)serviceRecords.elementAt(0));
                    synchronized (GameState.canvas)
                    {
                        switch (status)
                        {
                            case 0:
                                GameState.onConnected();
                                break;
                            default:
                                GameState.onError(status);
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                    GameState.lastError = e.toString();
                    GameState.onError(6);
                }
                break;
                
            case 6:
                try
                {
                    // A cancel requested meanwhile takes precedence over connecting; the status
                    // from connectService is not used here, so its outcome is left only in
                    // GameState.lastError.
                    if (GameState.cancelRequested)
                    {
                        GameState.onCancel();
                    }
                    else
                    {
                         // service has been found
                        connectService((ServiceRecord)serviceRecords.elementAt(0));
                    }
                    GameState.linkPhase = 4;
                }
                catch (Exception e)
                {
                    GameState.lastError = e.toString();
                }
                // Runs after both the try and the catch, so linkPhase reaches 4 whether the
                // connect succeeded, failed or was cancelled.
                GameState.linkPhase = 4;
                break;

            default:
                break;
        }        
    }
}
