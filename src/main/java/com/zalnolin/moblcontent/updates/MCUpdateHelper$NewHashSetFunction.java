/*
 * Ignores its key and returns a fresh empty string HashSet, a distinct set for each call.
 */
package com.zalnolin.moblcontent.updates;

import java.util.HashSet;
import java.util.function.Function;

public final class MCUpdateHelper$NewHashSetFunction implements Function {

	@Override
	public final HashSet<String> apply( Object key ) {
		return new HashSet<String>();
	}
}
