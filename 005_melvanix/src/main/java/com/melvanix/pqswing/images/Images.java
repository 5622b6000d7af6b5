/*
 * Loads images from resources found relative to this class through Class.getResource. getIcon
 * wraps getImage. A missing resource is logged and replaced by a blank 16 by 16 grey image rather
 * than null.
 */
package com.melvanix.pqswing.images;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class Images {
    private static final Logger LOG = Logger.getLogger(Images.class);
    public static Icon getIcon(String imageName) {
        return new ImageIcon(getImage(imageName));
    }

    public static Image getImage(String imageName) {
        URL source = Images.class.getResource(imageName);
        if (source == null) {
            LOG.error("Cannot find image " + imageName);
            // A placeholder lets callers such as getIcon build an icon without a null check.
            return new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        }
        Image image = Toolkit.getDefaultToolkit().getImage(source);
        if (image == null) {
            LOG.error("Cannot load image " + imageName + " from " + source);
        }
        return image;
    }
}
