/*
 * Abstract AppCompatActivity subclass that activities can extend; it adds no behaviour.
 */
package com.lorrozo.mobile.ui.base;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
