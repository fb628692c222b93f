package com.lorvelin;

import android.app.Activity;

/** The app's launch activity, which the update notification opens; in the full app React Native draws its screens in it. */
public class MainActivity extends Activity {
}
