/*
 * Declares an empty class with no fields or methods.
 */
package com.dorlafen.common_ui;

public class HintWaittingDialog {
}
