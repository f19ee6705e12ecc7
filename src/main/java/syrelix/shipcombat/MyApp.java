/*
 * Keeps a static reference to the application object; getInstance returns null until the system
 * constructs it.
 */
package syrelix.shipcombat;

import android.app.Application;

public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    public MyApp() {
        instance = this;
    }

}
