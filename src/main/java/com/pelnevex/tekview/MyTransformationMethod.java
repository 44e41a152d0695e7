package com.pelnevex.tekview;

import android.text.method.PasswordTransformationMethod;

/**
 * Hides the typed password: every character is shown as a dot.
 */
public class MyTransformationMethod extends PasswordTransformationMethod {
}
