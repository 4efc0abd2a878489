/*
 * Turns key codes into characters for the one TextField currently registered, either straight from
 * a full keyboard or by multi-tap on a phone keypad, where quick repeated presses of one digit key
 * cycle through its letter list. All state is static and shared: setTextField picks the target,
 * keyPressed edits it through insertChar and commitChar, and setMode switches among four modes (0
 * lower case, 1 capital first letter, 2 upper case, 3 digits). init must run first, because
 * keyPressed and setTextField use the tap timer and character picker it creates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput extends Thread {
	
	
	/**
	 * When true, positive key codes are taken as the typed characters themselves rather than as
	 * keypad digits.
	 */
	public static boolean fullKeyboard = false;   
	static private final char[]
	abcKeys = { 'a', 'b', 'c', '2' },
    defKeys = { 'd', 'e', 'f', '3' },
    ghiKeys = { 'g', 'h', 'i', '4' },
    jklKeys = { 'j', 'k', 'l', '5' },
    mnoKeys = { 'm', 'n', 'o', '6' },
    pqrsKeys = { 'p', 'q', 'r', 's', '7' },
    tuvKeys = { 't', 'u', 'v', '8' },
    wxyzKeys = { 'w', 'x', 'y', 'z', '9' },
    spaceKeys = { ' ', '0' },
    punctKeys = { '.', ',', '?', '!', '1', '@', '-', '=', ':', ')', '(', '_' };
	
	protected static TextField textField = null;   
	private static int lastKey;
	protected static long lastKeyTime; 
	/**
	 * Index into the current key's letter list. It wraps to 0 past the end, so a fifth quick press
	 * of 2 gives 'a' again.
	 */
	private static byte tapIndex;
	
	private static TapTimer tapTimer; 
	
	private static CharPickerScreen charPicker;
	
	protected static boolean upperCase = false;
	/**
	 * In mode 1 this turns true once a letter is typed, so the next new character drops back to
	 * lower-case mode 0.
	 */
	protected static boolean touched = false;
	protected static int mode = 0;
	
	
	public static void init(){
		charPicker = new CharPickerScreen();
		tapTimer = new TapTimer();
		tapTimer.start();
	}
	
	
	public static synchronized void keyPressed(int keyCode) {
		if (textField == null) return;
		if (fullKeyboard && keyCode > 0) {
			if (mode == 3 && (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9))
				// Only allow numbers in 123 mode.
				return;
			
			// '@' commits any pending character and opens the character picker instead of being
			// inserted.
			if(((char) keyCode) == '@') {
					textField.commitChar();		
					charPicker.open(textField);					
			} else {
				// Insert the character and immediately commit it.
				textField.insertChar((char) keyCode);
				textField.commitChar();
				tapTimer.restart();
			}
			return;
		}
		
		// Handle the keypad mode (non ascii keycode)
		switch(keyCode) {
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case 19:
				// Star opens the character picker. Pound and code 19 commit the pending character
				// and step the mode 0, 1, 2, 3, then back to 0, showing its name.
				if(keyCode == Canvas.KEY_STAR) {
					textField.commitChar();
					charPicker.open(textField);						
				} else {
					textField.commitChar();
					if(++mode > 3)
						mode = 0;
					setMode(mode, true);
				}
				return;
		}
		
		// "123" mode : pressing a digit key inserts the digit.			
		if (mode == 3 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			textField.insertChar((char) keyCode);
			textField.commitChar();
			tapTimer.restart();
			return;
		}
		
		// When pressing the same key fast enough, increment the tap index.
		
		if(System.currentTimeMillis() - lastKeyTime < 700 && lastKey == keyCode) {
			tapIndex++;
		} else {
			// Otherwise start back with index 0
			if(mode == 1 && touched) {
				// Abc mode ends when a letter was already typed and a different key, or the same
				// key after the 700 ms gap, starts the next character.
				mode = 0;
				upperCase = false;
			}
			textField.commitChar();
			tapIndex = 0;
		}
		// For example, pressing 2 three times within 700 ms inserts 'a', then overwrites it with
		// 'b' and then 'c' as one pending character. Pressing 3 next commits 'c' and starts 'd'.
		lastKeyTime = System.currentTimeMillis();
		tapTimer.restart();
		
		if (textField == null) return;				
		touched = true;
		switch(keyCode) {
			// Only the letter keys follow upperCase; the lists for 0 and 1 never change case.
			case Canvas.KEY_NUM0:
				if(tapIndex >= spaceKeys.length)
					tapIndex = 0;
				textField.insertChar(spaceKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM1:
				if(tapIndex >= punctKeys.length)
					tapIndex = 0;
				textField.insertChar(punctKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM2:
				if(tapIndex >= abcKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(abcKeys[tapIndex]): abcKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM3:
				if(tapIndex >= defKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(defKeys[tapIndex]): defKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM4:
				if(tapIndex >= ghiKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(ghiKeys[tapIndex]): ghiKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM5:
				if(tapIndex >= jklKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(jklKeys[tapIndex]): jklKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM6:
				if(tapIndex >= mnoKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(mnoKeys[tapIndex]): mnoKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM7:
				if(tapIndex >= pqrsKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(pqrsKeys[tapIndex]): pqrsKeys[tapIndex]);
				break;	
			case Canvas.KEY_NUM8:
				if(tapIndex >= tuvKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(tuvKeys[tapIndex]): tuvKeys[tapIndex]);
				break;
			case Canvas.KEY_NUM9:
				if(tapIndex >= wxyzKeys.length)
					tapIndex = 0;
				textField.insertChar(upperCase? Character.toUpperCase(wxyzKeys[tapIndex]): wxyzKeys[tapIndex]);
				break;
		}
		// Recorded for every key that reaches this point, including codes no case matches, which
		// insert nothing.
		lastKey = keyCode;		
	}
	
	
	/**
	 * Each new target starts in lower-case mode 0. Passing null detaches input, so keyPressed
	 * ignores keys.
	 */
	protected static void setTextField(TextField field) {
		textField = field;
		mode = 0;
		touched = false;
		upperCase = false;
		tapTimer.restart();
	}	
	
	/**
	 * Zeroing lastKeyTime makes the next press of the same key start a new character instead of
	 * cycling the pending one.
	 */
	static void resetTimer() {
		lastKeyTime = 0;
		tapTimer.restart();
	}	
		
	/**
	 * Values outside 0 to 3 leave mode and case unchanged. showStatus only decides whether the
	 * mode name is flashed through ScreenManager.
	 */
	public static void setMode(int newMode, boolean showStatus) {
		switch(newMode) {
			case 0:
				upperCase = false;
				mode = 0;
				if(showStatus) {
					ScreenManager.showStatus("abc", 1000);
				}
				break;
			case 1:
				upperCase = true;
				mode = 1;
				// the next letter typed is the capital one
				touched = false;
				if(showStatus) {
					ScreenManager.showStatus("Abc", 1000);
				}
				break;
			case 2:
				upperCase = true;
				mode = 2;
				if(showStatus) {
					ScreenManager.showStatus("ABC", 1000);
				}
				break;
			case 3:
				upperCase = false;
				mode = 3;
				if(showStatus) {
					ScreenManager.showStatus("123", 1000);
				}
				break;
		}
	}
}
