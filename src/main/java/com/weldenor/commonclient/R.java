package com.weldenor.commonclient;

public final class R {
	public static final class raw {
		public static final int cacerts = 0x7f080000;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f0200fe;
	}
	public static final class layout {
		public static final int main = 0x7f030083;
	}
	public static final class string {
		public static final int app_name = 0x7f0902c0;
	}
}
