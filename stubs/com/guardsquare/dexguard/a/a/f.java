/*
 * Stand-in for DexGuard's runtime class com.guardsquare.dexguard.a.a.f (not served): its lookup
 * method, giving the class of the name it is handed.
 */
package com.guardsquare.dexguard.a.a;

public class f {
	public static Class<?> d(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
