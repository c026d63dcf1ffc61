/*
 * Base of the app info models; GameInfo extends it.
 */
package com.cc.ccplayer.game.installer.model;

public class AppInfoBase {
}
