package com.mc.test.common;

import com.mc.common.Log;

/**
 * Shutdown thread for test consoles to join with on shutdown
 *
 */

public class ShutdownThread extends Thread {

    AbstractTestConsole m_testConsole = null;

    /**
     * The ShutdownThread object constructor
     */
    public ShutdownThread( AbstractTestConsole testConsole ) {
        super();
        m_testConsole = testConsole;
    }


    @Override
    public void run(){
        Log.info( "Shutting down..." );

        try {
            // Any Exception, including a NullPointerException from a null console, is logged here
            // so run ends without throwing.
            m_testConsole.shutdownJoin();

            Log.info( "Shutdown complete!" );
        } catch ( Exception e){
            Log.error( "Shutdown Thread, Error: " + e );
            e.printStackTrace();
        }

   }

} // End of ShutdownThread
