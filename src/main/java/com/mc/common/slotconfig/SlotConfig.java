package com.mc.common.slotconfig;

/**
 * The device slots of a script: a script drives up to ten devices, slot 0 to 9
 */
public class SlotConfig {

	/** The bit of each slot in a set of slots held as an int */
	public static final int[] s_SLOTBITSET = { 1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9 };
}
