/*
 * Stand-in for the Motorola file API's root registry (a device library that cannot be had):
 * hands the root listing on to JSR-75.
 */
package com.motorola.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {
	public static Enumeration listRoots() {
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}
