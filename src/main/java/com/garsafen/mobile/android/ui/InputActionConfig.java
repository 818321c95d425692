/*
 * Supplies the name, default value, hint and error text for an input prompt.
 */
package com.garsafen.mobile.android.ui;

public interface InputActionConfig {
    String getName();
    String getDefaultValue();
    String getHint();
    String getErrorMessage();
}
