// Stand-in for the game's native engine (the libraries gnustl_shared and tibiame-lib that
// NativeBridge loads): a Robolectric shadow of NativeBridge's natives. Each call prints one line
// with its name and arguments and is kept, in order, in CALLS; nativeRender only its first call.
// It computes nothing.
package com.lorlenex.tibiame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge
{
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
	private static boolean sRendered = false;

	public static void record(String aCall)
	{
		System.out.println("engine: " + aCall);
		CALLS.add(aCall);
	}

	public static void reset()
	{
		CALLS.clear();
		sRendered = false;
	}

	@Implementation
	protected static void nativeInit(String aDataPath) { record("nativeInit(" + aDataPath + ")"); }

	@Implementation
	protected static void nativeDestroy() { record("nativeDestroy()"); }

	@Implementation
	protected static void nativeLowMemoryWarning() { record("nativeLowMemoryWarning()"); }

	@Implementation
	protected static void nativeResize(int aWidth, int aHeight) { record("nativeResize(" + aWidth + ", " + aHeight + ")"); }

	@Implementation
	protected static void nativeRender()
	{
		if (!sRendered)
		{
			sRendered = true;
			record("nativeRender()");
		}
	}

	@Implementation
	protected static boolean nativeKeyEvent(int aType, int aKeyCode)
	{
		record("nativeKeyEvent(" + aType + ", " + aKeyCode + ")");
		return true;
	}

	@Implementation
	protected static boolean nativePointerEvent(int aType, int aX, int aY)
	{
		record("nativePointerEvent(" + aType + ", " + aX + ", " + aY + ")");
		return true;
	}

	@Implementation
	protected static void nativeConfigurationChanged() { record("nativeConfigurationChanged()"); }

	@Implementation
	protected static void nativeSendSmsStatus(boolean aValue) { record("nativeSendSmsStatus(" + aValue + ")"); }
}
