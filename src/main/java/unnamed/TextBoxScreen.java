/*
 * Lets a TextField be edited in a native MIDP TextBox. show copies the field's text into one of
 * two shared boxes and displays it, and commandAction writes the edited string back on OK and
 * returns to the app canvas. The constructor must run once before show, because it builds both
 * boxes and sets the single instance, whose target field is replaced on each show.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextBoxScreen implements CommandListener  {

    /**
     * Built when the class loads, so LocaleStrings must already hold its strings.
     */
    private static final Command okCommand =  new Command(LocaleStrings.get("shGUICmdOK"), Command.OK, 0);   
    private TextField target;    
    private static TextBoxScreen instance;    
    private static TextBox singleLineBox;
    private static TextBox multiLineBox;
    private static TextBox currentBox;

    TextBoxScreen() {
        singleLineBox = new TextBox("", "", 512, javax.microedition.lcdui.TextField.ANY);
        multiLineBox = new TextBox("", "", 512, javax.microedition.lcdui.TextField.SENSITIVE);
        multiLineBox.setConstraints(javax.microedition.lcdui.TextField.SENSITIVE);
        singleLineBox.addCommand(okCommand);
        singleLineBox.setCommandListener(this);
        multiLineBox.addCommand(okCommand);
        multiLineBox.setCommandListener(this);
        instance = this;
    }

    public static void show(final TextField field, final String label, final String text, final int constraints) {
        // Only SENSITIVE selects the multi-line box. Both boxes hold 512 characters, or the whole buffer.
        currentBox = (constraints == javax.microedition.lcdui.TextField.SENSITIVE) ? multiLineBox : singleLineBox;        
        currentBox.setMaxSize(Math.max(512, text.length()));
        currentBox.setTitle(label);
        currentBox.setString(text);     
        instance.target = field;    
        ScreenManager.midletDisplay.setCurrent(currentBox);                
    }

    /**
     * Only the OK command acts. setBuffer puts the cursor back at the start of the field.
     */
    public final void commandAction(final Command c, final Displayable s) {
        if (c.equals(okCommand)) {
               target.setBuffer(currentBox.getString());
               ScreenManager.midletDisplay.setCurrent(ScreenManager.canvas);
        }    
    }
}
