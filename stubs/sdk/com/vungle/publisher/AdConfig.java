// Stand-in for the Vungle ad config: holds the orientation it is given.
package com.vungle.publisher;

public class AdConfig {

    private Orientation orientation;

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
