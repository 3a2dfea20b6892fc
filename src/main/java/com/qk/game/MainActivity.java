/*
 * Adds nothing of its own; all behaviour comes from QuickUnityPlayerproxyActivity.
 */
package com.qk.game;

import com.qk.unity.QuickUnityPlayerproxyActivity;

public class MainActivity extends QuickUnityPlayerproxyActivity {
}
