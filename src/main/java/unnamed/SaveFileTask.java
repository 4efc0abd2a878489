package unnamed;

import java.io.IOException;

/** Applies the chosen file as the theme pack.  SaveAction opens it. */
final class SaveFileTask extends FileChooserScreen {

    SaveFileTask(SaveAction container, Widget parent) {
        super(parent);
    }

    protected final void onFileChosen(String url, long unused) {
        try {
            Theme.apply(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
