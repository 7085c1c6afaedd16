/*
 * Another activity class with no behavior beyond CommonH5Activity's.
 */
package com.dorlafen.user_post;

import com.dorlafen.h5_activity.CommonH5Activity;

public class PostReplyActivity extends CommonH5Activity {
}
