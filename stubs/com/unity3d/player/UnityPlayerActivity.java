/*
 * Stand-in for Unity's player activity (a host program, not rebuilt here): a plain Activity that
 * the game shell extends. The engine's view and render loop are not part of it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
