/*
 * Implementations use the arguments they need and ignore the rest.
 */
package com.dorlafen.share_module;

/**
 * Shares what a SharePopupWindow row offers.
 */
public interface ShareManager {
	void share(String title, String url, String imageUrl);
}
