package org.galteza.pdf2.dynimage;

import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.List;

import org.galteza.pdf2.SpotColorSpace;

/**
 * What a {@link SeparationPaint} draws for: the image, seen through its current colour model
 * (which grows as inks are added) and its selected channels.
 */
class InkHost {

    /**
     * The image drawn into
     */
    final Image image;

    InkHost(DynamicBufferedImage image) {
        this.image = new Image(image);
    }

    /**
     * Return the inks a paint drawing in the given components draws into: the names, with "All"
     * standing for every selected channel of the image and "None" for none.
     * @param source what the names come from, for the debug output
     * @param names the component names
     */
    List<String> createNames(String source, List<String> names) {
        List<String> out = new ArrayList<String>();
        for (String name : names) {
            if (name.equals("All")) {
                for (String s : image.getSelectedNames()) {
                    if (!out.contains(s)) out.add(s);
                }
            } else if (!name.equals("None") && !out.contains(name)) {
                out.add(name);
            }
        }
        if (InkGraphics.debug) {
            System.out.println("## " + source + " inks=" + out);
        }
        return out;
    }

    static final class Image {
        final Model colorModel;
        private final DynamicBufferedImage image;

        Image(DynamicBufferedImage image) {
            this.image = image;
            this.colorModel = new Model(image);
        }

        List<String> getSelectedNames() {
            return image.getSelectedNames();
        }
    }

    static final class Model {
        private final DynamicBufferedImage image;

        Model(DynamicBufferedImage image) {
            this.image = image;
        }

        /**
         * Return the image's current colour model
         */
        ColorModel getColorModel() {
            return image.getColorModel();
        }

        /**
         * Add an ink to the image
         */
        void addInk(SpotColorSpace cs) {
            image.addInk(cs);
        }
    }
}
