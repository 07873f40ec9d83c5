// Stand-in for the Google Maps add-on's Overlay: a layer kept in a MapView's overlay list; nothing is drawn.
package com.google.android.maps;

public abstract class Overlay {
}
