/*
 * Loads one native library when the class initializes and declares eight native methods that each
 * take a single int.
 */
package com.zensavio.nativebridge;

public class NativeLibBridge {
    //Load native library
	static {
		// If the library is missing, this fails with UnsatisfiedLinkError before any method can be
		// called.
		System.loadLibrary("BnGlrBQORzGvF");
	}
	public static native void classesab0(int val);
	public static native void classes2ab0(int val);
	public static native void classes3ab0(int val);
	public static native void classes4ab0(int val);
	public static native void classes5ab0(int val);
	public static native void classes6ab0(int val);
	public static native void classes7ab0(int val);
	public static native void classes8ab0(int val);
}
