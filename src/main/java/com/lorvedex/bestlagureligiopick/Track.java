package com.lorvedex.bestlagureligiopick;

/** A track as the list bindings hand it back to the view model's listeners (binding variable 49). */
public class Track {
}
