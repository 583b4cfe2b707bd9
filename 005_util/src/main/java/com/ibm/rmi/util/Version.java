/*
 * Builds the ORB's version strings and checks at startup that the ORB version suits the running
 * JDK. The constants join the fixed build label with major and minor numbers read from
 * PartnerVersionUtil when the class initialises. checkVersions compares those numbers, through
 * PartnerVersionUtil.isORB14OrGreater, with the first two parts of the java.version property, and
 * it turns a mismatch into a CORBA INITIALIZE exception. logVersions writes the build string and
 * the java.fullversion property to the ORB trace logger.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "orb142-20070708";

    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR9)";

    /**
     * The ORB's major version in hex and its minor version, separated by a colon.
     */
    public static final String PARTNER_VERSION =
        Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();

    public static final String MAIN =
        FULL + " version " + PARTNER_VERSION;

    public static String asString() {
	return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor(){
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor(){
        return PartnerVersionUtil.getORB_MINOR();
    }

    private static String getBaseversion() {
	String javaVersion = (String)AccessController.doPrivileged(
		new PrivilegedAction() { 
		    public Object run() { 
			return System.getProperty("java.version"); 
		    } 
		} 
	);
	//Since java version might have form n.n.n or n.n.n_*.*, the substring
	//has to be extracted as n.n.
	return javaVersion.substring(0, javaVersion.indexOf('.', javaVersion.indexOf('.')+1));
    }

    /**
     * Filled on the first traced logVersions call and reused after that.
     */
    private static String fullversion = null;
    private static String getFullversion() {
	return (String)AccessController.doPrivileged(
                new PrivilegedAction() { 
                    public Object run() { 
                        return System.getProperty("java.fullversion"); 
                    } 
                } 
	);
    }

    private static final String thisClassName = "com.ibm.rmi.util.Version";
    public static void logVersions () {
	// Nothing is read or cached unless trace logging is on.
	if(ORBRas.isTrcLogging) {
	    if(fullversion == null) {
		fullversion = getFullversion();
	    }
	    ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:124", FULL);
	    ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:128", fullversion);
	} 
    }
    public static void checkVersions () {
	String stderror = "";
	String baseversion = getBaseversion();
	short versionMajor = getVersionMajor();
	short versionMinor = getVersionMinor();
	// Parsed outside the try, so a parse failure escapes as a NumberFormatException rather than
	// INITIALIZE.
	double dbaseversion = (Double.valueOf(baseversion)).doubleValue();
	try{
	    // A pre-1.4 ORB is rejected on JDK 1.4 or later, and the next check rejects the reverse
	    // pairing; each prints to stderr before throwing.
	    if(!PartnerVersionUtil.isORB14OrGreater(versionMajor, versionMinor)) {
		if (dbaseversion >= 1.4) {
		    stderror = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
		    System.err.println(stderror);
		    throw new Exception(stderror);
	        }
	    } 
	    if(PartnerVersionUtil.isORB14OrGreater(versionMajor, versionMinor)) {
		if (dbaseversion < 1.4) {
		    stderror = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
		    System.err.println(stderror);
		    throw new Exception(stderror);
		}
	     }
	}catch ( Exception e ){
	    ORBRas.orbTrcLogger.exception(4096+8, thisClassName, "checkVersions:163", e);
	    throw new INITIALIZE(e.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO); 
	}
    }

    /**
     * Print the version.
     */
    public static void main(String args[])
    {
        // MAIN joins the full build string with PARTNER_VERSION.
        System.out.println(MAIN);
    }
}
