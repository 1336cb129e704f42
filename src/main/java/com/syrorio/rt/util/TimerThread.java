package com.syrorio.rt.util;

import java.awt.Component;
import java.awt.Event;

/**
 * Thread that repeatedly sleeps for a fixed delay and then delivers an
 * event with EVENT_ID and the given argument to a component.
 */
public class TimerThread extends Thread
{

    //An ID to be set in generated events. Defined way off from the AWT
    //event ID range.
    public static final int EVENT_ID = 100000007;

    private long delayMillis;
    private Component recipient;
    private Object argument;

    public TimerThread( long millisecs, Component recipient, Object argument )
    {
        delayMillis = millisecs;
        this.recipient = recipient;
        this.argument = argument;
    }

    /**
     * The thread never leaves this loop. An interrupt only skips that cycle's event and starts the
     * delay again.
     */
    public void run()
    {
        for(;;)
        {
            try
            {
                Thread.sleep( delayMillis ); // will throw InterruptedException
                recipient.deliverEvent( new Event( recipient, EVENT_ID, argument ) );
            }
            catch( InterruptedException e )
            {
            }
        } //end for(;;)
    } //end run()
}
