package unnamed;

import java.io.IOException;

/** Saves the chosen file.  This class is part of SaveAction. */
final class SaveFileTask extends FileChooserScreen {

    SaveFileTask(SaveAction container, Widget mode) {
        super(mode);
    }

    protected final void onFileChosen(String outputFileName, long unused) {
        try {
            Theme.apply(outputFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
