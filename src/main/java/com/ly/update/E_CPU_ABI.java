package com.ly.update;

/**
 * Integer codes for CPU ABIs, from ARM as 0 to x86_64 as 3.
 */
class E_CPU_ABI {
	public static int ARM = 0;
	public static int ARM64 = 1;// arm64-v8a
	public static int X86 = 2;
	public static int X64 = 3;// x86_64
}
