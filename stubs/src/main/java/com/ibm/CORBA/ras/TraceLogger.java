package com.ibm.CORBA.ras;

/**
 * Stand-in for the ORB's trace logger: while ORBRas.isTrcLogging is on it writes one line per
 * call to standard error, with the trace type, class, method and text.
 */
public class TraceLogger {

    public void trace(long type, String className, String methodName, String text) {
        write(type, className, methodName, text);
    }

    public void exception(long type, String className, String methodName, Throwable t) {
        write(type, className, methodName, String.valueOf(t));
    }

    private void write(long type, String className, String methodName, String text) {
        if (ORBRas.isTrcLogging) {
            System.err.println(type + " " + className + " " + methodName + " " + text);
        }
    }
}
