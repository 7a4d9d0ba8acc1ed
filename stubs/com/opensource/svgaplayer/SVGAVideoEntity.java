/* Stand-in for SVGAPlayer's decoded animation (see SVGAParser): only the address it was fetched from. */
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    private final String source;

    SVGAVideoEntity(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
