package com.tk.ibb.izmirtrafik.public_transport.lib.location;

/**
 * The bounds of a map area. Screens only keep a field of this type.
 */
public class LocBounds {
}
