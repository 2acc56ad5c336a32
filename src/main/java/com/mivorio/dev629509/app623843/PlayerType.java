package com.mivorio.dev629509.app623843;

/**
 * How the app plays its tracks; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
