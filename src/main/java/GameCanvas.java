import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The primary game canvas, used mainly for graphics.
 */
final class GameCanvas extends Canvas
    implements Runnable
{
    //
    // Canvas methods and properties
    //
    
    /**
     * The GameCanvas's time for the current frame, in milliseconds.
     */
    private static int   frameTime;
    
    /**
     * The game canvas's actual width.
     */
    public static int   screenWidth = 176;
    
    /**
     * The game canvas's actual height.
     */
    public static int   screenHeight = 220;
    
    private static boolean initialized = false;
    
    /**
     * Start Canvas-specific code (not calling GameState).
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
    }
    
    /**
     * The main thread for the game.
     */
    private static volatile Thread gameThread;
    
    /**
     * Begins updating the game's state.
     *
     */
    public final synchronized void start()
    {
        // force a size-change as needed
        onSizeChanged(getWidth(), getHeight());
        
        // run the app
        gameThread = new Thread(this);
        // run() compares its own thread with gameThread on every pass, so starting a new thread
        // makes the older one exit at its next check.
        gameThread.start();
    }

    public final synchronized void stop()
    {
        gameThread = null;
        // Clearing gameThread ends the run loop; the notify wakes it if it is waiting while
        // suspended or between frames.
        this.notify();
    }    
    
    //
    // General properties
    //
    
    /**
     * true  if and only if the game is suspended
     */
    private static volatile boolean suspended;
    
    /**
     * Suspends the game and all processing.
     */
    public final synchronized void pause()
    {
        suspended = true;
        GameState.onPause();
        
        // reset the simulated state
        keyState = 0;        
        // Keys held at pause are cleared, so none stay pressed after resume if their release was
        // never delivered.
        GameState.clearInput();
    }
    
    /**
     * Restarts the game (following a pause).
     */
    public final synchronized void resume()
    {
        suspended = false;
        // Wakes the run loop from its suspended wait.
        this.notify();
        GameState.refreshMusic();
    }
    
    /**
     * Draws the game's current state (and any transitions) to the given
     * Graphics context.
     * 
     * @param g the Graphics context
     */
    public final synchronized void paint(Graphics g)
    {
        GameState.render(g);
    }

    /**
     * getFrameDelay() - return the number of milliseconds per frame for rendering.
     * 
     * @return the number of milliseconds per frame
     */
    public static final int getFrameDelay()
    {
        // 83 ms per frame is about 12 frames per second.
        return 83;
    }
    
    /**
     * run() - continuously updates the game as long as it is not suspended
     */
    public final void run()
    {
        final Thread thisThread = Thread.currentThread();
        long startTime = System.currentTimeMillis();
        while (thisThread == gameThread)
        {                        
            // Waits without a timeout until resume() or stop() notifies. The flag is read under
            // the same monitor that resume() and stop() notify on, so no notify is lost.
            synchronized (this)
            {
                while (suspended && thisThread == gameThread)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            // The inner loop also exits when the thread was replaced while still suspended;
            // continue then lets the outer condition end the loop.
            if (suspended)
            {
                continue;
            }
            
            long endTime = System.currentTimeMillis();
            // The time between the starts of successive updates, including the frame wait. The
            // first frame after a pause also includes the time spent paused.
            frameTime = (int)(endTime - startTime);
            startTime = endTime;
            synchronized (this)
            {
                // Runs under the canvas monitor, the same one paint, keyPressed and pause use, so
                // input and rendering cannot interleave with an update.
                GameState.update();
            }
            
            // break if this thread is no longer active
            if (thisThread != gameThread)
            {
                // A stop during the update skips the repaint.
                break;
            }
            
            // repaint the screen and process all pending rendering events
            repaint();
            // Blocks until paint has finished, so rendering counts against the frame budget.
            serviceRepaints();
            long rendered = System.currentTimeMillis();
            
            // refresh the lights
            DeviceControl.setLights(0, 100);
            
            int frameDelay = getFrameDelay();
            long used = rendered - endTime;
            // Covers update and rendering. For example, 30 ms used leaves a wait of 53 ms; at 83
            // ms or more the thread only yields. The wait is on this object, so stop and resume
            // cut it short.
            long waitTime = frameDelay - used;
            
            if (waitTime > 0)
            {
                try
                {
                    synchronized (this)
                    {
                        this.wait(waitTime);
                    }
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                Thread.yield();
            }
        }
    }

    //
    // Input-tracking
    //
    
    // key-state tracking
    public static int keyState;
    
    /**
     * mapKey(keyCode) - maps a J2ME keyCode to one of the internal key
     * bitmasks, according to the current rotation
     * 
     * @param keyCode the J2ME key code
     * @return the key bitmask
     */
    public static final int mapKey(int keyCode)
    {
        // translate using game key-constants
        final int gameCode = GameState.canvas.getGameAction(keyCode);
        
        // For each rotation, set up the mapping of keyCodes to GameAction codes
        if (GameState.getRotation() == 1)
        {
            // Under rotation 1, directions map to the bits that portrait uses for the turned
            // direction; LEFT here gives 2, which DOWN gives in portrait.
            if (gameCode == Canvas.LEFT)
            {
                return 2;
            }
            
            if (gameCode == Canvas.RIGHT)
            {
                return 1;
            }
            
            if (gameCode == Canvas.UP)
            {
                return 4;
            }
            
            if (gameCode == Canvas.DOWN)
            {
                return 8;
            }
            
            if (gameCode == Canvas.FIRE)
            {
                return 16;
            }
            
            // keypad equivalents of the soft keys
            if (keyCode == Canvas.KEY_NUM3)
            {
                // 6 and 10 combine direction bits (2|4 and 2|8).
                return 6;
            }
            
            if (keyCode == Canvas.KEY_NUM9)
            {
                return 10;
            }
        }
        else if (GameState.getRotation() == 2)
        {
            if (gameCode == Canvas.LEFT)
            {
                return 1;
            }
            
            if (gameCode == Canvas.RIGHT)
            {
                return 2;
            }
            
            if (gameCode == Canvas.UP)
            {
                return 8;
            }
            
            if (gameCode == Canvas.DOWN)
            {
                return 4;
            }
            
            if (gameCode == Canvas.FIRE)
            {
                return 16;
            }
            
            // keypad equivalents of the soft keys
            if (keyCode == Canvas.KEY_NUM7)
            {
                return 6;
            }
            
            if (keyCode == Canvas.KEY_NUM1)
            {
                return 10;
            }
        }
        else
        {
            // portrait
            if (gameCode == Canvas.LEFT)
            {
                return 4;
            }
            
            if (gameCode == Canvas.RIGHT)
            {
                return 8;
            }
            
            if (gameCode == Canvas.UP)
            {
                return 1;
            }
            
            if (gameCode == Canvas.DOWN)
            {
                return 2;
            }
            
            if (gameCode == Canvas.FIRE)
            {
                return 16;
            }
            
            // keypad equivalents of the soft keys
            if (keyCode == Canvas.KEY_NUM1)
            {
                return 6;
            }
            
            if (keyCode == Canvas.KEY_NUM3)
            {
                return 10;
            }
        }
        
        // Keys with no mapping give 0 and leave keyState unchanged. Game actions are checked
        // first, so a key that reports one never reaches the keypad checks.
        return 0;
    }
    
    public final synchronized void keyPressed(int keyCode)
    {
        // Handle soft keys explicitly
        if (keyCode == -6)
        {
            // left soft-key
            GameState.onSoftKey(0);
            return;
        }
        
        if (keyCode == -7)
        {
            // right soft-key
            GameState.onSoftKey(1);
            return;
        }
        
        // update the key-state
        keyState |= mapKey(keyCode);
        
        // report the key as the current keyCode
        GameState.onKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        // The bit is computed with the rotation in effect at release. If the rotation changed
        // while a key was held, a different bit is cleared and the held bit stays until pause.
        keyState &= ~mapKey(keyCode);
    }

    //
    // Sizing properties
    //
    
    /**
     * Called whenever this object's size is updated.
     * 
     * @param newWidth the new width after this size change
     * @param newHeight the new height after this size change
     */
    public static final synchronized void onSizeChanged(int newWidth, int newHeight)
    {        
        screenWidth = newWidth;
        screenHeight = newHeight;
        GameState.initLayout();
        
        GameState.screenWidth = screenWidth;
        GameState.screenHeight = screenHeight;
        GameState.sceneWidth = screenWidth;
        GameState.sceneHeight = screenHeight;        
        
        // relayout menu items based on the new orientation
        GameState.baseX = GameState.screenWidth;
        GameState.baseY = GameState.screenHeight;
        if (GameState.pixels != null)
        {
            // The race renderer's buffer is rebuilt only when it exists, after baseX and baseY
            // have been updated.
            GameState.initRenderer();
        }

        GameState.createBackBuffer(newWidth, newHeight);
        
        // in a race, lay the open message out again at the new size
        if (GameState.racePhase != 0)
        {
            // Outside a race (racePhase 0) the menus need no more than createBackBuffer.
            GameState.refreshMessage();
        }
    }

    /**
     * hideNotify() - pauses the canvas
     */
    public final synchronized void hideNotify()
    {
        // Called when the canvas is hidden; clears the held keys as well.
        pause();
    }
    
    /**
     * showNotify() - un-pauses the canvas
     */
    public final synchronized void showNotify()
    {
        resume();
    }
}
