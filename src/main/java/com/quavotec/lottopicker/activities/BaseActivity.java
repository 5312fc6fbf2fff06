/*
 * An Activity subclass that adds no behaviour of its own.
 */
package com.quavotec.lottopicker.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
