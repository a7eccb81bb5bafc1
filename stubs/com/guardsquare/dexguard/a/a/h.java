/*
 * Stand-in for DexGuard's runtime class com.guardsquare.dexguard.a.a.h (not served): its lookup
 * method, giving the class of the name it is handed.
 */
package com.guardsquare.dexguard.a.a;

public class h {
	public static Class<?> e(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
