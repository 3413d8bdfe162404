package com.lorlenex.tibiame;

/**
 * hier können die KONSTANTEN gesetzt werden.
 */

public class Consts {

	/**
	 *  Beta Client, Server, Customerservice unterscheidung
	 */
	public static final boolean BETACLIENT = false;
	
	/**
	 *  aktiviert Bezahl Debug Features
	 */
	public static final boolean ENABLE_DEBUG_PAYMENT_FEATURES = false;
}
