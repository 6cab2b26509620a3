// Stands in for React Native's com.facebook.react.ReactActivity: the activity that shows a JS component.
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
  protected String getMainComponentName() {
    return null;
  }
}
