package com.cyreno.TropicalTreats.resources;

public final class R {

	public static final class drawable {
		public static final int	leanplum_default_push_icon	= 0x7f0200c5;
		public static final int	notification_large			= 0x7f020102;
		public static final int	notification_small			= 0x7f020103;
	}

}
