// Stand-in for JDIC's org.jdesktop.jdic.desktop.Desktop (not on Maven Central): hands on to
// java.awt.Desktop.
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;

public final class Desktop {
    private Desktop() {
    }

    /** Opens the file or folder with the desktop's associated application. */
    public static void open(File file) throws IOException {
        java.awt.Desktop.getDesktop().open(file);
    }
}
