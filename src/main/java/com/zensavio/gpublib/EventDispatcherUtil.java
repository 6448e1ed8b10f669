/*
 * Declares two native methods that hand event strings to native code.
 */
package com.zensavio.gpublib;

public class EventDispatcherUtil {

	public static native void dispatchApplicationEvent(String event);
	
	public static native void dispatchEvent(String event);

}
