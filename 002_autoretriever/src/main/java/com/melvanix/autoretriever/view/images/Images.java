package com.melvanix.autoretriever.view.images;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The AutoRetriever's images, looked up in this package through the PQ Recorder Manager's
 * Images (a missing one gives its blank grey image).
 */
public class Images {
    private static final String FOLDER = "/com/melvanix/autoretriever/view/images/";

    public static Icon getIcon(String imageName) {
        return new ImageIcon(getImage(imageName));
    }

    public static Image getImage(String imageName) {
        return com.melvanix.pqswing.images.Images.getImage(imageName.startsWith("/") ? imageName : FOLDER + imageName);
    }
}
