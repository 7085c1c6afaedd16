/*
 * Declares an activity that adds nothing to CommonH5Activity.
 */
package com.dorlafen.h5_activity;

public class WapShareActivity extends CommonH5Activity {
}
