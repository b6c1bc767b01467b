/*
 * Stand-in for the older Motorola file API's root registry (a device library that cannot be had):
 * hands the root listing on to JSR-75 and returns it as the array this API gives.
 */
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
	public static String[] listRoots() {
		Vector roots = new Vector();
		for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
			roots.addElement(e.nextElement());
		}
		String[] result = new String[roots.size()];
		roots.copyInto(result);
		return result;
	}
}
