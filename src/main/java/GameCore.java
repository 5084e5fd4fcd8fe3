/*
 * Central engine object for a MIDP game: after construction, initialize must run before anything
 * else, building the key state, canvas, drawing wrapper, storage wrapper, resource loader and its
 * image cache, game loop, sound manager and random source, and release later tears these down.
 * Each tick advances timing counters and a shared pulse value, updates the current Screen and
 * repaints the canvas. Key presses and releases update bit masks that screens query. Localized
 * text comes from lang.dat via loadLanguageTable, then setLanguage loads one string table, which
 * getString and formatString read.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCore
{
	/**
	 * Index into langKeys/langFileNames of the loaded string table, or -1 while none is chosen.
	 */
	protected int		currentLanguage;
	private BaseMidlet	midlet;
	private Screen		listener;
	private GraphicsContext	graphics;
	private KeyState	keyState;
	private SoundManager	audio;
	private GameLoop	gameLoop;
	private ResourceLoader	resourceLoader;
	private RecordStoreWrapper recordStore;
	/**
	 * tickCounter accumulates tick deltas; once it reaches 1000 both it and frameCount (bumped by
	 * incFrame) return to zero.
	 */
	private int		tickCounter, frameCount;
	private boolean		running;
	/**
	 * langKeys and langFileNames are parallel arrays indexed by language, filled by
	 * loadLanguageTable.
	 */
	private String		langKeys[];
	private String		strings[];
	private String		langFileNames[];
	/**
	 * Static, so shared by all instances: a triangle wave bouncing between 0 and 2000, moved by
	 * tick.
	 */
	private static boolean	pulseUp = false;
	private static int	pulseValue = 2000;
	private GameCanvas	canvas;
	private Random		random;
	/**
	 * Type codes handed to drawSoftKey for each corner.
	 */
	private int			leftSoftKey;
	private int			rightSoftKey;

	/**
	 * Leaves every subsystem null and running false; call initialize before any other method.
	 */
	public GameCore(BaseMidlet midlet)
	{
		this.midlet = midlet;
		listener = null;
		graphics = null;
		keyState = null;
		audio = null;
		gameLoop = null;
		resourceLoader = null;
		recordStore = null;
		canvas = null;
		random = null;
		running = false;
	}

	public void initialize()
	{
		langFileNames = null;
		langKeys = null;
		strings = null;
		currentLanguage = -1;
		keyState = new KeyState();
		keyState.pressedMask = 0;
		keyState.heldMask = 0;
		keyState.keyState = new int[10];
		keyState.keyEvent = new int[10];
		for (int i = 0; i < 10; i++)
		{
			keyState.keyState[i] = 0;
			keyState.keyEvent[i] = 0;
		}
		keyState.eventPending = false;
		canvas = new GameCanvas(this);
		canvas.overlay = null;
		canvas.painting = false;
		graphics = new GraphicsContext(this);
		graphics.stateStack = new Stack();
		// GridPainter draws through this static reference, so it is set before any drawing.
		GridPainter.engine = graphics.engine;
		// Makes the canvas the visible screen of the MIDlet.
		Display.getDisplay(midlet).setCurrent(canvas);
		recordStore = new RecordStoreWrapper();
		recordStore.recordStore = null;
		resourceLoader = new ResourceLoader(this);
		resourceLoader.imageCache = new KeyValueStore();
		resourceLoader.imageCache.open();
		gameLoop = new GameLoop(this);
		gameLoop.thread = null;
		gameLoop.running = false;
		audio = new SoundManager(this);
		audio.checkLoaded();
		// Time-seeded, so random sequences differ between runs.
		random = new Random(System.currentTimeMillis());
		frameCount = 0;
		tickCounter = 0;
		running = true;
	}

	/**
	 * Stops tick processing first, then releases subsystems; it dereferences listener, so a Screen
	 * must have been set with setListener.
	 */
	public void release()
	{
		running = false;
		listener.release();
		listener = null;
		SoundManager.stopSound();
		audio.release();
		audio = null;
		gameLoop.running = false;
		gameLoop.thread = null;
		gameLoop = null;
		resourceLoader.imageCache.close();
		resourceLoader.imageCache = null;
		resourceLoader = null;
		recordStore.recordStore = null;
		recordStore = null;
		canvas.painting = false;
		canvas.overlay = null;
		canvas = null;
		if (graphics.stateStack != null)
			graphics.stateStack.removeAllElements();
		graphics.stateStack = null;
		graphics = null;
		keyState.eventPending = false;
		for (int i = 0; i < 10; i++)
		{
			keyState.keyState[i] = 0;
			keyState.keyEvent[i] = 0;
		}
		keyState.heldMask = 0;
		keyState.pressedMask = 0;
		keyState = null;
		random = null;
		currentLanguage = -1;
		// Only the elements are nulled; the arrays themselves stay referenced.
		clearArray(langFileNames);
		clearArray(langKeys);
		clearArray(strings);
	}

	public final void setListener(Screen listener)
	{
		this.listener = listener;
		// The canvas receives the same Screen as its overlay, so updates and painting go to one
		// object.
		canvas.overlay = this.listener;
	}

	public final void startLoop()
	{
		gameLoop.running = true;
		// A fresh Thread is made on each call; gameLoop.running is set first so the loop sees it
		// as soon as it starts.
		gameLoop.thread = new Thread(gameLoop);
		gameLoop.thread.start();
	}

	public final void stopLoop()
	{
		if (gameLoop == null) return;
		// Only clears the flag and the thread reference; it does not wait for the thread to end.
		gameLoop.running = false;
		gameLoop.thread = null;
	}

	public final void exit()
	{
		midlet.controller.release();
		// destroyApp is called explicitly because notifyDestroyed does not call it.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public final BaseMidlet getMidlet()
	{
		return midlet;
	}

	public final GraphicsContext getGraphics()
	{
		return graphics;
	}

	public final int getScreenWidth()
	{
		return canvas.getWidth();
	}

	public final int getScreenHeight()
	{
		return canvas.getHeight();
	}

	public final int getHalfWidth()
	{
		// Halves by shifting, rounding down: a 177-pixel width gives 88.
		return canvas.getWidth() >> 1;
	}

	public final int getHalfHeight()
	{
		return canvas.getHeight() >> 1;
	}

	public final SoundManager getAudio()
	{
		return audio;
	}

	public final RecordStoreWrapper getRecordStore()
	{
		return recordStore;
	}

	public static void printError(Exception e)
	{
		if (e != null)
			e.printStackTrace();
	}

	public final void incFrame()
	{
		frameCount++;
	}

	/**
	 * Does nothing once release has cleared running.
	 */
	public final void tick(int deltaTime)
	{
		if (!running)
			return;
		tickCounter += deltaTime;
		if (tickCounter >= 1000)
		{
			tickCounter = 0;
			frameCount = 0;
		}
		// Example: at pulseValue 30 falling, a delta of 50 gives -20, which clamps to 0 and turns
		// the wave upward.
		pulseValue += pulseUp ? (+deltaTime) : (-deltaTime);
		if (pulseValue < 0)
		{
			pulseValue = 0;
			pulseUp = true;
		}
		if (pulseValue > 2000)
		{
			pulseValue = 2000;
			pulseUp = false;
		}
		if (listener != null)
			listener.update(deltaTime);
		// No new repaint is requested while a paint is still running; serviceRepaints makes the
		// paint finish before tick returns.
		if (canvas != null && !canvas.painting)
		{
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	/**
	 * Sets the key bit in both masks and flags a pending event for hasKeyEvent.
	 */
	public final void pressKey(int keyCode)
	{
		int mask = KeyState.keyToMask(keyCode);
		keyState.pressedMask |= mask;
		keyState.heldMask |= mask;
		keyState.setKeyState(keyCode, KeyState.PRESSED);
		keyState.eventPending = true;
	}

	public final void releaseKey(int keyCode)
	{
		int mask = KeyState.keyToMask(keyCode);
		// heldMask is not cleared here, so isHeld stays true until clearKeys runs.
		keyState.pressedMask &= ~mask;
		keyState.setKeyState(keyCode, KeyState.RELEASED);
	}

	public final boolean isPressed(int bitMask)
	{
		return ((keyState.pressedMask & bitMask) != 0);
	}
	
	public final boolean isHeld(int bitMask)
	{
		return ((keyState.heldMask & bitMask) != 0);
	}
	
	/**
	 * Takes an index into the 10-entry keyEvent array, not a bit mask.
	 */
	public final boolean isTapped(int arrayIndex)
	{
		return (keyState.keyEvent[arrayIndex] == KeyState.PRESSED);
	}
	
	public final boolean hasKeyEvent()
	{
		return ( keyState.eventPending );
	}
	
	public final void clearKeyEvent()
	{
		keyState.eventPending = false;
	}
	
	/**
	 * eventPending is left alone; clearKeyEvent resets it.
	 */
	public final void clearKeys()
	{
		keyState.pressedMask = 0;
		keyState.heldMask = 0;
		for (int i = 0; i < 10; i++)
		{
			keyState.keyState[i] = 0;
			keyState.keyEvent[i] = 0;
		}
	}
	
	public final ResourceLoader getResourceLoader()
	{
		return resourceLoader;
	}

	public final void setSoftKeys(int left, int right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}

	/**
	 * Both keys sit 5 pixels above the bottom edge, the left flush with x 0 and the right 5 pixels
	 * in from the right edge.
	 */
	public final void drawSoftKeys(GraphicsContext g)
	{
		// Left
		drawSoftKey(g, 0, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT, leftSoftKey);
		// Right
		drawSoftKey(g, canvas.getWidth() - 5, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT, rightSoftKey);
	}

	// Override drawSoftKey() with available drawables
	public void drawSoftKey(GraphicsContext g, int x, int y, int anchor, int type)
	{
	}

	/**
	 * Null arrays are ignored.
	 */
	public static void clearArray(Object array[])
	{
		if (array != null)
			for (int i = array.length - 1; i >= 0; --i)
				array[i] = null;
	}

	public static void clearInts(int array[])
	{
		fillInts(array, 0);
	}

	public static void fillInts(int array[], int value)
	{
		if (array != null)
			for (int i = array.length - 1; i >= 0; --i)
				array[i] = value;
	}

	public final int randomInt(int max)
	{
		return randomRange(0, max);
	}

	/**
	 * Works on absolute values with max exclusive and swaps the bounds if reversed: randomRange(2,
	 * 6) gives 2 to 5, and randomInt(1) returns 0 because both limits are equal.
	 */
	public final int randomRange(int min, int max)
	{
		int lim1 = Math.abs(min);
		int lim2 = Math.abs(max) - 1;
		if (lim1 == lim2)
			return lim1;
		else if (lim1 > lim2)
		{
			int tmp = lim2;
			lim2 = lim1;
			lim1 = tmp;
		}
		return lim1 + ( Math.abs(random.nextInt()) % ((lim2 - lim1) + 1) );
	}

	/**
	 * Copies source.length elements into target from index 0; any exception is printed and
	 * swallowed.
	 */
	public static void copyInts(int source[], int target[])
	{
		try
		{
			System.arraycopy(source, 0, target, 0, source.length);
		}
		catch (Exception e)
		{
			printError(e);
		}
	}

	public static void copyObjects(Object source[], Object target[])
	{
		try
		{
			System.arraycopy(source, 0, target, 0, source.length);
		}
		catch (Exception e)
		{
			printError(e);
		}
	}

	/**
	 * Same as System.arraycopy, except that exceptions are printed instead of thrown.
	 */
	public static void copyArray(Object source, int srcStart, Object target, int destStart, int length)
	{
		try
		{
			System.arraycopy(source, srcStart, target, destStart, length);
		}
		catch (Exception e)
		{
			printError(e);
		}
	}
	
	/**
	 * Rects are [x, y, width, height]; edges that only touch count as overlap.
	 */
	public static boolean rectsOverlap(int rect1[], int rect2[])
	{
		boolean overlapX = false;
		boolean overlapY = false;
		// On each axis the wider span is the container (rect2 on ties), and an overlap exists if
		// either edge of the narrower one lies inside it.
		if ( rect1[2] > rect2[2] )
		{
			if ( rect2[0] >= rect1[0] && rect2[0] <= rect1[0] + rect1[2] ) overlapX = true;
			// Example: rect1 [0,0,10,10] and rect2 [10,5,4,4] overlap, since x 10 lies in 0..10
			// and y 5 lies in 0..10.
			if ( rect2[0] + rect2[2] >= rect1[0] && rect2[0] + rect2[2] <= rect1[0] + rect1[2] ) overlapX = true;
		}
		else
		{
			if ( rect1[0] >= rect2[0] && rect1[0] <= rect2[0] + rect2[2] ) overlapX = true;
			if ( rect1[0] + rect1[2] >= rect2[0] && rect1[0] + rect1[2] <= rect2[0] + rect2[2] ) overlapX = true;
		}
		if ( rect1[3] > rect2[3] )
		{
			if ( rect2[1] >= rect1[1] && rect2[1] <= rect1[1] + rect1[3] ) overlapY = true;
			if ( rect2[1] + rect2[3] >= rect1[1] && rect2[1] + rect2[3] <= rect1[1] + rect1[3] ) overlapY = true;
		}
		else
		{
			if ( rect1[1] >= rect2[1] && rect1[1] <= rect2[1] + rect2[3] ) overlapY = true;
			if ( rect1[1] + rect1[3] >= rect2[1] && rect1[1] + rect1[3] <= rect2[1] + rect2[3] ) overlapY = true;
		}
		if ( overlapX == true && overlapY == true )
			return true;
		return false;
	}
	
	/**
	 * These toggles set static SoundManager flags, but only while this engine has an audio
	 * instance.
	 */
	public final void enableMusic()
	{
		if (audio != null) SoundManager.setSoundEnabled(true);
	}

	public final void disableMusic()
	{
		if (audio != null) SoundManager.setSoundEnabled(false);
	}

	public final void enableVibration()
	{
		if (audio != null) SoundManager.setVibrateEnabled(true);
	}

	public final void disableVibration()
	{
		if (audio != null) SoundManager.setVibrateEnabled(false);
	}
	
	/**
	 * lang.dat holds a short count, then a key and a file name per language as UTF strings; on
	 * IOException the arrays stay partly filled.
	 */
	public final void loadLanguageTable()
	{
		final String langTable = "lang.dat";
		DataReader d = new DataReader();
		d.open( resourceLoader.readResourceBytes(langTable) );
		try
		{
			int numLanguages = d.dataIn.readShort();
			langKeys = new String[numLanguages];
			langFileNames = new String[numLanguages];
			for (int i = 0; i < numLanguages; i++)
			{
				langKeys[i] = d.dataIn.readUTF();
				langFileNames[i] = d.dataIn.readUTF();
			}
		}
		catch (IOException e)
		{
			// do nothing here.
		}
		d.closeStreams();
		d.close();
	}
	
	public final int getLanguageCount()
	{
		return langKeys.length;
	}
	
	public final int getLanguage()
	{
		return currentLanguage;
	}
	
	/**
	 * Needs loadLanguageTable first; the chosen file holds an int count followed by that many UTF
	 * strings, and any exception is swallowed.
	 */
	public final void setLanguage(int index)
	{
		DataReader reader = new DataReader();
		reader.dataIn = null;
		reader.byteStream = null;
		// Set before loading, so it changes even when the load fails.
		currentLanguage = index;
		reader.open( resourceLoader.readResourceBytes(langFileNames[index]) );
		try
		{
			int strLen = reader.dataIn.readInt();
			// An existing array of the same length is reused after nulling its entries.
			if ( strings != null && strings.length == strLen )
				for ( int i = 0; i < strLen; i++ )
					strings[i] = null;
			else
				strings = new String[strLen];
				
			for ( int i = 0; i < strLen; i++ )
				strings[i] = reader.dataIn.readUTF();
		
		}
		catch (Exception exc)
		{
		}
		reader.closeStreams();
		reader.close();
	}
	
	/**
	 * Ids below 5000 index the loaded strings, or give "" with none loaded; 5000 and up give a
	 * language key, so 5001 yields langKeys[1].
	 */
	public final String getString(int string)
	{
		if ( string < 5000 )
		{
			if ( strings != null )
				return strings[string];
			return "";
		}
		return langKeys[string - 5000];
	}
	
	/**
	 * Replaces each ${n} with getString(numberIndices[n]); a '$' without '{', or "${}", stays as
	 * written.
	 */
	public final String formatString(int textIndex, int numberIndices[])
	{
		if ( textIndex < 5000 )
		{
			if ( numberIndices == null )
				return strings[textIndex];
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(strings[textIndex]);
			StringBuffer inStr = new StringBuffer();
			for ( int i = 0; i < buffer.length(); i++ )
			{
				if ( buffer.charAt(i) == '$' )
				{
					int start = i;
					int len = 0;
					i++;
					if ( buffer.charAt(i) == '{' )
					{
						i++;
						while ( buffer.charAt(i) != '}' )
						{
							inStr.append( buffer.charAt(i) );
							i++;
							len++;
						}
						if ( len > 0 )
						{
							// Adds back "$", "{" and "}", so "${0}" removes 4 chars.
							len += 3;
							buffer.delete(start, start+len);
							String value = getString( numberIndices[ Integer.parseInt( inStr.toString() ) ] );
							buffer.insert( start, value );
							// Resumes after the inserted value, so it is not scanned again: for
							// "Score ${0}" giving "50", start 6 puts i at 7 and the loop continues
							// at 8.
							i = start + value.length() - 1;
						}
						inStr.delete(0, inStr.length());
					}
				}
			}
			return buffer.toString();
		}
		return langKeys[textIndex - 5000];
	}
	
	/**
	 * Same substitution, but ${n} takes parameters[n] directly as text.
	 */
	public final String formatString(int textIndex, String parameters[])
	{
		if ( textIndex < 5000 )
		{
			if ( parameters == null )
				return strings[textIndex];
			StringBuffer buffer = new StringBuffer();
			buffer.append(strings[textIndex]);
			StringBuffer inStr = new StringBuffer();
			for ( int i = 0; i < buffer.length(); i++ )
			{
				if ( buffer.charAt(i) == '$' )
				{
					int start = i;
					int len = 0;
					i++;
					if ( buffer.charAt(i) == '{' )
					{
						i++;
						while ( buffer.charAt(i) != '}' )
						{
							inStr.append( buffer.charAt(i) );
							i++;
							len++;
						}
						if ( len > 0 )
						{
							len += 3;
							buffer.delete(start, start+len);
							String value = parameters[ Integer.parseInt( inStr.toString() ) ];
							buffer.insert( start, value );
							i = start + value.length() - 1;
						}
						inStr.delete(0, inStr.length());
					}
				}
			}
			return buffer.toString();
		}
		return langKeys[textIndex - 5000];
	}
}
