package com.ibm.CORBA.ras;

/**
 * Stand-in for the ORB's trace facility, which is not available: a switch for trace logging and
 * the logger that writes the trace lines.
 */
public class ORBRas {

    /** Trace logging is on when this is true; off by default. */
    public static boolean isTrcLogging = false;

    public static final TraceLogger orbTrcLogger = new TraceLogger();
}
