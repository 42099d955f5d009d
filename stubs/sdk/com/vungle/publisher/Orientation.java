// Stand-in for the Vungle ad orientation setting.
package com.vungle.publisher;

public enum Orientation {
    autoRotate
}
