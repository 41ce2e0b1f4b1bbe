package com.lorvedex.bestlagureligiopick;

/** How a track is played; only streaming exists. */
public enum PlayerType { STREAM }
