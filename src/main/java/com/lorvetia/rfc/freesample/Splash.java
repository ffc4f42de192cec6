/*
 * Declares an Activity subclass with no members of its own.
 */
package com.lorvetia.rfc.freesample;

import android.app.Activity;

public class Splash extends Activity {
}
