/*
 * Turns MIDP key codes into game input. setKeyState records the pressed or released state of the
 * digit keys 0–9 in two arrays indexed by digit. keyToMask turns a key code into a single bit
 * flag, so callers can join several keys in one int. The two methods share no state, and keypad
 * digits appear in both.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState
{
	/**
	 * Each constant is a distinct bit, so keys can be OR-ed together; for example KEY_LEFT |
	 * KEY_FIRE gives 0x11.
	 */
	public final static int	KEY_LEFT = 0x01;
	public final static int	KEY_RIGHT = 0x02;
	public final static int	KEY_UP = 0x04;
	public final static int	KEY_DOWN = 0x08;
	public final static int	KEY_FIRE = 0x10;
	public final static int	KEY_LEFT_SOFT = 0x20;
	public final static int	KEY_RIGHT_SOFT = 0x40;

	/**
	 * These are the state values passed to setKeyState.
	 */
	public final static int	PRESSED = 1;
	public final static int	RELEASED = 0;

	/**
	 * Both arrays are indexed by digit and need at least ten entries before setKeyState is called.
	 */
	int keyState[];
	int keyEvent[];
	boolean eventPending = false;
	int pressedMask = 0;
	int heldMask = 0;

	final void setKeyState(int keyCode, int state)
	{
		// -1 marks non-digit codes, which the check below ignores.
		int key = -1;
		switch (keyCode)
		{
			case Canvas.KEY_NUM0:
				key = 0;
				break;
			case Canvas.KEY_NUM1:
				key = 1;
				break;
			case Canvas.KEY_NUM2:
				key = 2;
				break;
			case Canvas.KEY_NUM3:
				key = 3;
				break;
			case Canvas.KEY_NUM4:
				key = 4;
				break;
			case Canvas.KEY_NUM5:
				key = 5;
				break;
			case Canvas.KEY_NUM6:
				key = 6;
				break;
			case Canvas.KEY_NUM7:
				key = 7;
				break;
			case Canvas.KEY_NUM8:
				key = 8;
				break;
			case Canvas.KEY_NUM9:
				key = 9;
				break;
			default:
				break;
		}
		if (key != -1)
		{
			keyState[key] = state;
			keyEvent[key] = state;
		}
	}

	static int keyToMask(int keyCode)
	{
		// Negative codes are raw device key codes
		if (keyCode == -3)
			return KEY_LEFT;
		if (keyCode == -5)
			return KEY_FIRE;
		if (keyCode == -2)
			return KEY_DOWN;
		if (keyCode == -4)
			return KEY_RIGHT;
		if (keyCode == -9999)
			return 0x80;
		if (keyCode == -6)
			return KEY_LEFT_SOFT;
		if (keyCode == -7)
			return KEY_RIGHT_SOFT;
		if (keyCode == -9998)
			return 0x100;
		if (keyCode == -9997)
			return 0x400;
		if (keyCode == -9996)
			return 0x200;
		if (keyCode == -9995)
			return 0x2000;
		if (keyCode == -9993)
			return 0x1000;
		if (keyCode == -9994)
			return 0x800;
		if (keyCode == -1)
			return KEY_UP;
		// Keypad digits give the same bits as the raw codes; for example KEY_NUM4 and -3 both give
		// KEY_LEFT.
		if (keyCode == Canvas.KEY_NUM2)
			return KEY_UP;
		if (keyCode == Canvas.KEY_NUM5)
			return KEY_FIRE;
		if (keyCode == Canvas.KEY_NUM4)
			return KEY_LEFT;
		if (keyCode == Canvas.KEY_NUM6)
			return KEY_RIGHT;
		if (keyCode == Canvas.KEY_NUM8)
			return KEY_DOWN;
		if (keyCode == Canvas.KEY_POUND)
			return 0x4000;
		if (keyCode == Canvas.KEY_STAR)
			return 0x8000;
		// Unmapped codes give 0, which adds no bit when OR-ed into a mask.
		return 0;
	}
}
