package com.ibm.misc;

import java.util.Arrays;

/**
 * Stand-in for the runtime's component debug tracer, which is not available. getInstance answers
 * null (tracing off) unless the system property misc.debug is set; the tracer then writes each
 * entry and exit, with its arguments or result, as a line to standard error.
 */
public class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    public static Debug getInstance(String component) {
        return System.getProperty("misc.debug") == null ? null : new Debug(component);
    }

    public void entry(long type, String className, String methodName, Object... args) {
        write(type, className, methodName, "entry", args);
    }

    public void exit(long type, String className, String methodName, Object... result) {
        write(type, className, methodName, "exit", result);
    }

    private void write(long type, String className, String methodName, String what, Object[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            sb.append(' ').append(values[i] instanceof byte[] ? Arrays.toString((byte[]) values[i]) : values[i]);
        }
        System.err.println(component + " " + type + " " + className + " " + methodName + " " + what + sb);
    }
}
