package com.cyreno.TropicalTreats;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission name built from the app package; it must match the package it is declared
		 * under.
		 */
		public static final java.lang.String	C2D_MESSAGE	= "com.cyreno.TropicalTreats.permission.C2D_MESSAGE";
	}

}
