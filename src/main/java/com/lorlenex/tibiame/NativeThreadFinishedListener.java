/*
 * Callbacks from the native thread; NativeThread calls onNativeThreadFinished after its shutdown.
 */
package com.lorlenex.tibiame;

interface NativeThreadFinishedListener
{
	public abstract void onNativeThreadFinished();
	public abstract void onNativeThreadFirstSwap();
}
