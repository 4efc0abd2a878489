/*
 * A text input widget drawn on the canvas. Key presses go to MultiTapInput, which calls back
 * insertChar and commitChar; composingChar marks a character that is still being cycled and has
 * not yet been committed. Fire, Enter or a tap opens the native TextBoxScreen, which writes its
 * result back through setBuffer. A right command labelled Clear is always added, and a paste
 * command is added when requested.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextField extends Screen implements ActionListener {
	
	   /**
	    * Both labels are looked up when the class loads, so LocaleStrings must be loaded before
	    * this class is first used.
	    */
	   private static final String PASTE_LABEL = LocaleStrings.get("shGUICmdPaste");
	   private static final String CLEAR_LABEL = LocaleStrings.get("shGUICmdClear");
	   
	   protected Font inputFont;
	   protected Font labelFont;
	   private int lineCount;
	      
	   /**
	    * 0 means nothing is pending. Otherwise the char at cursorPos is provisional, and the next
	    * insertChar overwrites it until commitChar advances past it.
	    */
	   protected char composingChar;
	   protected boolean cursorVisible;
	   
	   /**
	    * Insertion index into buffer, kept within 0 to buffer.length().
	    */
	   protected int cursorPos;  
	   
	   protected StringBuffer buffer; 
	   /**
	    * Horizontal pixel shift of the text. paint keeps it zero or negative so the cursor stays
	    * inside the box.
	    */
	   protected int scrollOffset;
	   
	   protected String label;
	      
	   private int topRow;
	      
	   /**
	    * -1 means showing the field keeps the current input mode; any other value is forced
	    * through setMode.
	    */
	   private int modeIndex;
	   
	   private Command2 pasteItem = new Command2(this, PASTE_LABEL);
	   
	   public TextField(Widget parent) { 
	      this(parent, null, false);
	   }   
	   
	   public TextField(Widget parent, final String label) { 
	      this(parent, label, false);
	   }   	   
	   
	   public TextField(Widget parent, final String label, boolean supportsPaste) { 
		      this(parent, label, supportsPaste, -1);
		   }     
	   
	   /**
	    * Padding is 5 px across and 4 px down. The paste command is added, and this field set as
	    * its listener, only when supportsPaste is true.
	    */
	   private TextField(Widget parent, final String label, boolean supportsPaste, int mode) {
		   super(parent);
		      inputFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);     
		      labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		   	  lineCount = 1;       
		      composingChar = 0x00;  
		      cursorPos = 0;  
		      buffer = new StringBuffer();
		      paddingX = 5;
		      paddingY = 4;
		      this.label = label;
		      topRow = 0;
		      setRightCommand(new Command2(this, CLEAR_LABEL));
		      if (supportsPaste) {
		         addCommand(pasteItem);
		         listener = this;
		      }
		      modeIndex = -1;
		   }    
		   
	   /**
	    * The height argument is ignored; height comes from the fonts, the line count and the
	    * label.
	    */
	   protected final void layout(int width, int height) {
	      this.width = width;
	      updateHeight();
	      laidOut = true;
	   }
	   
	   protected void paint(Graphics g, boolean drawBg) { 
	      if (!laidOut) return;
	      int textX = originX + 2 + paddingX + 2;
	      int textY = originY + 2 + paddingY + 2;
	      // The text area is inset 2 + padding + 2 on each side, so with paddingX 5 a width of 100
	      // leaves 82 px.
	      int textWidth = width - 2 * (2 + paddingX + 2); 
	      int textHeight = height - 2 * (2 + paddingY + 2);
	       
	      if (label != null) {
	         if (drawBg) {
	            g.clipRect(originX + 2, originY, width - 4, height);
	            g.setFont(labelFont);
	            g.setColor(Theme.fieldLabelColor);
	            g.drawString(label, originX + 4, originY + 3, Graphics.LEFT | Graphics.TOP);
	         }     
	         // A label takes a line of its own above the box and shrinks the text area by the same
	         // amount.
	         textY += labelFont.getHeight();
	         textHeight -= labelFont.getHeight();
	      }
	      ScreenManager.drawBorderedBox(g, Theme.fieldBoxImage, originX + 4, textY - paddingY, width - 8, textHeight + 2 * paddingY);
	      g.setFont(inputFont);
	      g.setColor(Theme.fieldTextColor);    
	      // The characters before the cursor are copied out so their pixel width gives the
	      // cursor's x position.
	      char[] beforeCursor = new char[cursorPos];
	      try {
	         buffer.getChars(0, cursorPos, beforeCursor, 0);
	      } catch (Exception e) {
	         // Ignore a cursor beyond the buffer end.
	      } 
	      int cursorX;
	      // Scrolls horizontally so the cursor plus the pending character stay inside the box. If
	      // cursorX lands 10 px past the right edge, scrollOffset drops by 10.
	      if ((cursorX = textX + inputFont.charsWidth(beforeCursor, 0, beforeCursor.length) + scrollOffset) + inputFont.charWidth(composingChar) > textX + textWidth) {
	         scrollOffset -= cursorX - textX - textWidth + inputFont.charWidth(composingChar);
	         cursorX = textX + inputFont.charsWidth(beforeCursor, 0, beforeCursor.length) + scrollOffset;
	      } else if (cursorX < textX) {
	         scrollOffset += textX - cursorX;
	         cursorX = textX + inputFont.charsWidth(beforeCursor, 0, beforeCursor.length) + scrollOffset;
	      }    
	      // Draw the edit cursor.
	      if (cursorVisible) {
	    	 g.setColor(Theme.cursorColor);
	         g.drawLine(cursorX, textY, cursorX, textY + inputFont.getHeight());
	      }
	      // Clipped only after the cursor is drawn, so the text cannot spill past the box. The
	      // pending character is part of buffer and is drawn too.
	      g.clipRect(textX, originY, textWidth, height);
	      g.drawString(buffer.toString(), textX + scrollOffset, textY + textHeight, Graphics.LEFT | Graphics.BOTTOM);
	   }
	   
	   private void updateHeight() {
		      // For example, a 12 px input font, one line and paddingY 4 give 12 + 8 + 8 = 28,
		      // plus the label font height when a label is set.
		      height = inputFont.getHeight() * lineCount + 8 + 2 * paddingY;    
		      if (label != null) {
		         height += labelFont.getHeight();
		      }
		   }
	   
	   
	   
	   
	   
	   /**
	    * Showing the field makes it MultiTapInput's target and enables paste only when the
	    * clipboard holds text. Hiding it hides the cursor and detaches input.
	    */
	   protected final void setVisible(boolean show) {
	      super.setVisible(show);
	      if (show) {
	         MultiTapInput.setTextField(this);
	         if (modeIndex != -1) {               
	            MultiTapInput.setMode(modeIndex, false);
	         }
	         pasteItem.setEnabled(Clipboard.lastInput != null);
	      } else {
	         cursorVisible = false;
	         MultiTapInput.setTextField(null);
	      }
	   }
	   
	   public final void setCursorVisible(boolean show) {
	      cursorVisible = show;
	      repaintIfDirty();
	   }
	   
	   /**
	    * While a character is pending, the new one replaces it rather than being inserted. With
	    * "hi" and cursor 2, insertChar('a') gives "hia", insertChar('b') gives "hib", and
	    * commitChar moves the cursor to 3.
	    */
	   public final void insertChar(char c) {
	      if (composingChar == 0x00) {
	         buffer.insert(cursorPos, c);
	      } else {
	         buffer.setCharAt(cursorPos, c);
	      }
	      composingChar = c;
	   }
	   
	   /**
	    * Does nothing when no character is pending.
	    */
	   public final void commitChar() {
	      if (composingChar != 0x00) {
	         composingChar = 0x00;
	         cursorPos++;
	      }
	   }
	      
	   /**
	    * Unlike setText, this does not call repaintIfDirty.
	    */
	   public final void setBuffer(final String buffer) {
		      this.buffer = new StringBuffer(buffer);
		      cursorPos = 0;
		      composingChar = 0x00;
		   }
	      
	   public final String getText() { 
		   return buffer.toString();
	   }
	   
	   public final void setText(final String text) { 
	      buffer = new StringBuffer(text);     
	      cursorPos = 0;
	      composingChar = 0x00;
	      repaintIfDirty();
	   }  
	   
	   /**
	    * The cursor moves past the inserted text.
	    */
	   public final void insertText(final String text) {    
	      buffer.insert(cursorPos, text);
	      cursorPos += text.length();
	      repaintIfDirty();
	   }   
	   
	   public final void setLabel(final String label) { 
	      // label must not be null. Height is recomputed because a label adds a line.
	      this.label = label.toString();
	      updateHeight();
	      repaintIfDirty();
	   }
	   
	   
	   /**
	    * Returns true when the key is consumed here. The keyHandler gets first refusal.
	    */
	   protected final boolean keyPressed(final int keyCode) {
	      if (keyHandler != null && keyHandler.handleKey(keyCode)) return true;
	      // With a fixed mode, pound and 19 are swallowed so the mode cannot be cycled.
	      if ((keyCode == Canvas.KEY_POUND || keyCode == 19) && modeIndex != -1) return true;  
	      if (keyCode == -3/*left*/) {
	          if (buffer.length() == 0) // Nothing to move over in an empty field.
	             return false;
	          MultiTapInput.resetTimer();
	          // A pending character is only committed, which leaves the cursor just after it.
	          // Otherwise the cursor steps and wraps, so left from 0 in "abc" goes to 3.
	          if (composingChar == 0x00 && --cursorPos < 0) {
	             cursorPos = buffer.length();
	          }
	          commitChar();
	          setCursorVisible(true);
	          return true;
	       } else if (keyCode == -4/*right*/) {
	          if (buffer.length() == 0) // Nothing to move over in an empty field.
	             return false;
	          MultiTapInput.resetTimer();
	          if (composingChar == 0x00 && ++cursorPos > buffer.length()) {
	             cursorPos = 0;
	          }
	          commitChar();
	          setCursorVisible(true);
	          return true;     
	       } else if (keyCode == -8/*clear*/ || keyCode == -7/*right soft key*/ || keyCode == 127 /*delete*/ || keyCode == 8/*backspace*/) {
	          commitChar();
	          // The pending character is committed first, so it is the one removed: "hib" with 'b'
	          // pending becomes "hi".
	          if (cursorPos > 0) {
	             buffer.deleteCharAt(--cursorPos);
	          }
	          MultiTapInput.resetTimer();
	          return true;
	       } else if (keyCode == -1/*up*/ || keyCode == -2/*down*/) {
	          // Returns false so the caller can handle up and down.
	          commitChar();
	          return false;
	       } else if (keyCode == -5/*fire*/ || keyCode == 13 /*enter*/) {
	          openEditor();
	          return true;
	       } else if (MultiTapInput.fullKeyboard && keyCode == 22 && Clipboard.lastInput != null) {
	          insertText(Clipboard.lastInput);
	          return true;
	       } else {     	   
	          // Returns false even when MultiTapInput inserted a character.
	          MultiTapInput.keyPressed(keyCode);
	          return false;
	       }
	    }       
	   
	   /**
	    * Acts only on the paste command, and only when the clipboard holds text.
	    */
	   public final void onCommand(Command2 command) {
		      if (command == pasteItem && Clipboard.lastInput != null) insertText(Clipboard.lastInput);
		   }    
	   
	   protected final void pointerPressed(final int x, final int y) {
		      openEditor();
		   }
	   
	   void openEditor() {
		      // A field with no label gets an empty editor title.
		      String title = (label == null ? "" : label);     
		      // ANY always selects the single-line editor.
		      TextBoxScreen.show(this, title, buffer.toString(), javax.microedition.lcdui.TextField.ANY);
		   }
		
}
