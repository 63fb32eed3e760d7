package uk.dralarix.charles.stanley;

import android.app.Application;

import java.io.File;

/**
 * The app's Application: hands its context to the classes that have none of their own.
 */
public class RadioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.context = this;
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
    }
}
