/*
 * Declares an activity that adds nothing to CommonH5Activity.
 */
package com.dorlafen.h5_activity;

public class TopicPostActivity extends CommonH5Activity {
}
