// Stand-in for the APICloud engine's page: a window holding a UZWebView and one InteractiveModule
// pointed at the cloud. Its context binds a service named by an explicit intent the way Android
// binds a manifest's service, in this process. Runs under Robolectric (see EngineHost).
package standin;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.jaldera.interactive.InteractiveModule;
import com.pelvador.framework.PelvadorSDK;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Engine {

    public final RelativeLayout window;
    public final InteractiveModule module;

    public Engine(Activity activity, String apiHost) {
        PelvadorSDK.getInstance().mAPIHost = apiHost;
        window = new RelativeLayout(activity);
        activity.setContentView(window);
        UZWebView webView = new UZWebView(new Page(activity));
        window.addView(webView);
        module = new InteractiveModule(webView);
    }

    /** Calls jsmethod_METHOD with the JSON argument; each reply of the call goes to callback. */
    public void call(String method, String json, UZModuleContext.Callback callback) throws Exception {
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, new UZModuleContext(new JSONObject(json), callback));
    }

    /** Runs the main looper for ms, so what arrives meanwhile is delivered. */
    public static void deliver(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The page's context: a bound service is made once, and destroyed when its last client unbinds.
     * As in Android, unbinding a connection that is not bound throws.
     */
    private static class Page extends ContextWrapper {

        private final Map<String, Service> mServices = new HashMap<>();
        private final Map<String, IBinder> mBinders = new HashMap<>();
        private final Map<ServiceConnection, String> mClients = new HashMap<>();

        Page(Activity activity) {
            super(activity);
        }

        @Override
        public boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
            final String name = intent.getComponent().getClassName();
            if (!mServices.containsKey(name)) {
                try {
                    Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    mServices.put(name, service);
                    mBinders.put(name, service.onBind(intent));
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            mClients.put(connection, name);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connection.onServiceConnected(new ComponentName(getPackageName(), name), mBinders.get(name));
                }
            });
            return true;
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            String name = mClients.remove(connection);
            if (name == null) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            if (!mClients.containsValue(name)) {
                mBinders.remove(name);
                mServices.remove(name).onDestroy();
            }
        }
    }
}
