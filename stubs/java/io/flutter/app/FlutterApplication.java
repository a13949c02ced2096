// Stand-in for the Flutter embedding's io.flutter.app.FlutterApplication (the embedding is not
// served by any registry here). A plain Application, as the v1 embedding's class was to its apps.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        // Flutter's FlutterApplication also starts Flutter's loader here; this stub runs only
        // Application's onCreate.
        super.onCreate();
    }
}
