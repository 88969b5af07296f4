package com.cyreno.TropicalTreats.CustomIcons;

public final class R {

	public static final class drawable {
		public static final int	ic_launcher	= 0x7f0200c4;
	}

	public static final class mipmap {
		public static final int	ic_background	= 0x7f030000;
		public static final int	ic_foreground	= 0x7f030001;
	}

}
