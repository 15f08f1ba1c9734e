package uc.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK that GameContext.isInRange calls. No billing service can be had
 * here, so every purchase answers unpaid at once and nothing is shown.
 */
public class PayPlatform {
	/** Asks for a purchase; answers false (unpaid). */
	public static boolean a(MIDlet midlet, Displayable current, String message, String appId, String channel,
			String code, String item, int price) {
		return false;
	}

	/** Confirms a paid purchase; there is none here, so it does nothing. */
	public static void a(String code, int flag) {
	}
}
