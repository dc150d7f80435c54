package com.ly.common;

/**
 * The SDK channel a build uses; its ordinal leads the login string sent to the game.
 */
public enum SdkType {
	SDK_A
}
