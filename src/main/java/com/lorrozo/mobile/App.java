/*
 * Application subclass with no members, adding nothing to the base class.
 */
package com.lorrozo.mobile;

import android.app.Application;

public class App extends Application {
}
