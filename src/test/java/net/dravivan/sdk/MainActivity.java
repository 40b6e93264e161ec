package net.dravivan.sdk;

/** The app's main activity, which a push opens when the chosen one can't be found. */
public class MainActivity extends android.app.Activity {
}
