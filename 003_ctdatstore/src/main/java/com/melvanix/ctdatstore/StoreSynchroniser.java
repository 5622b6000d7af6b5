package com.melvanix.ctdatstore;

// pairs a source repository with a destination repository
public class StoreSynchroniser {

	/**
	 * This only holds the two stores. No synchronising happens in this class.
	 */
	public StoreSynchroniser( ICtdatStore source, ICtdatStore destination ) {
		src = source;
		dest = destination;
	}

	ICtdatStore src;
	ICtdatStore dest;
	
}
