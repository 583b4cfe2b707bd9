/*
 * Presents a z/OS SVC dump, opened through the svcdump Dump reader, as an image proxy with fixed
 * 32-bit big-endian answers for the architecture queries. The constructor loads the dump and
 * registers the image type with ProxyFactory. Address spaces are offered through an iterator that
 * skips any space without a Java TCB. getHpiReader takes the first such space as context when none
 * is set, then reads an hpi_ras_t struct at the address that getRas supplies.
 */
package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.BigEnd;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Tcb;

import java.io.File;
import java.util.Iterator;

public class SvcImageImpl extends ImageProxyImpl implements ImageProxy {

	Dump svcDump = null;
	
	WordLength wordLength = new WordLength(32);
	WordType wordType = new BigEnd();
	
	public SvcImageImpl(File sourceFile) throws UnsupportedFormatException {
		String filename = sourceFile.getPath();
		try {
			svcDump = new Dump(filename);
			ProxyFactory.setImageType(getImageType());
		} catch (Exception e) {
			throw new UnsupportedFormatException(filename + " does not appear to be an svcdump");
		}
	}

	public Iterator getAddressSpaces() {
		final AddressSpace[] spaces = (AddressSpace[]) svcDump.getAddressSpaces();
		
		 return new Iterator() {
			int index;
			
			public boolean hasNext() {
				// hasNext moves index past non-Java spaces, so calling it twice is harmless and
				// next can rely on it. For example, with spaces [A without Java, B with Java],
				// hasNext sets index to 1, next returns B, and index becomes 2.
				while (index < spaces.length && !isJavaInAddressSpace(spaces[index]))
					index++;
				return index < spaces.length;
			}

			public Object next() {
				Object obj = null;
				// Once the spaces run out, next returns null instead of throwing.
				if (hasNext()) obj = new SvcAddressSpaceImpl(SvcImageImpl.this, spaces[index++]);
				return obj;
			}

			public void remove() {
				throw new Error("operation not supported");
			}
			
		};
	}

	public String getArchitecture() {
		return "32-bit big-endian";
	}

	public String getSystemType() {
		return "zos";
	}

	public String getProcessorSubType() {
		return "unknown subtype";
	}

	public int getCurrentProcessor() {
		return -1;
	}

	public int getProcessorCount() {
		return -1;
	}

	public byte[] getMetaData() {
		return null;
	}

	public byte[] getCTypedefs() {
		return svcDump.getCTypedefs();
	}

	public Ras getRas() {
		DvRas svcRas = svcDump.getRas();
		// Each call wraps the dump's Ras in a new SvcRas.
		Ras theRas = new SvcRas(this, svcRas);
		return(theRas);
	}

	public WordType getWordType() {
		return wordType;
	}

	public WordLength getWordLength() {
		return wordLength;
	}

	public int getImageType() {
		// The constructor passes this value to ProxyFactory.setImageType.
		return 1;
	}

	public String getImageDescription() {
		String returnString = "";

		return("Z/OS svcDump file [version " + returnString + "]");
	}

	public String getSystemSubType() {
		return "zos";
	}

	public String getProcessorType() {
		return "390 processor";
	}

	public long getInstalledMemory() throws DataUnavailable {
		throw new DataUnavailable("Unimplemented method getInstalledMemory()");
	}

	public long getCreationTime() throws DataUnavailable {
		return(svcDump.getCreationTime());
	}
	
	public boolean isJavaInAddressSpace(AddressSpace space) {
		boolean theReturn = false;
		
		Tcb[] theTcb = space.tcbs();
		
		if (null == theTcb) {
			return(theReturn);
		}
		
		// The loop checks every TCB, so the result is true if any one is Java; an empty array
		// gives false.
		for(int i=0; i<theTcb.length; i++) {
			if (theTcb[i].isJava()) {
				theReturn = true;
			}
		}
		
		return(theReturn);
	}
	
	protected DataLocator getHpiReader() throws CorruptDataException
	{
		DataLocator hpiReader = null;
			
		// This will be null if we have not assigned a context, so lets find one
		do {
			if (context == null) {
				Iterator iter = getAddressSpaces();
				
				if (iter.hasNext()) {
					context = (AddressSpaceProxy) iter.next();
				}
			}
			
			if (context == null){
				break;
			}
			
			/* Build a DataObject for the hpi_ras struct */
			DataObject hpiras = new DataObject(null, "hpi_ras_t", context);
			hpiras.setAddress( getRas().hpiRas );
			
			/* Get the reader from the built object. */
			hpiReader = (DataLocator) hpiras.getReader();
		} while (false);
	
		return hpiReader;
	}
	
}
