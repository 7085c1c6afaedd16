/*
 * Serves as the static entry point of the IM SDK. launch does the one-time setup of storage, the
 * object graph, login and connection tracking, auth and sync listening. getIMService hands out
 * services from the object graph only after that setup. A static flag, written inside the
 * synchronized launch, records whether setup has completed. The remaining setters pass
 * configuration or listeners on to IMService, WKManager or IMConstants without checking that flag.
 */
package com.alibaba.wukong.im;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.base.IMService;
import com.laiwang.protocol.media.MediaIdManager;

import java.util.concurrent.Executor;

public class IMEngine {
    /**
     * Becomes true only at the end of launch, so an exception partway through leaves it false and
     * the next launch runs every step again.
     */
    private static boolean mInitialized = false;

    /**
     * Requires launch to have been called first.
     */
    public static <T> T getIMService(Class<T> service) {
        // Throws RuntimeException before launch, so calling getIMService first fails instead of
        // reading an object graph that was never initialized.
        verify();
        return ObjectGraphHolder.get(service);
    }

    public synchronized static void launch(Context context) {

        // The synchronized modifier together with this check makes repeated or concurrent calls
        // run the setup only once.
        if (!mInitialized) {

            Doraemon.init(context);

            // Sets up the database and enables encryption on it.
            DBManager.getInstance().init(context);
            DBManager.getInstance().setCryptEnabled(true);
            WKManager.setVersion("im", IMConstants.VERSION.SDK_INT);

            // Builds the object graph from the application context rather than from the context
            // passed in.
            ObjectGraphHolder.init(context.getApplicationContext());

            new LoginStatusRegistrar(context);

            ConnectionStatus.init();

            AuthService.getInstance().init(context);

            // default medianode address
            MediaIdManager
                    .setDefaultDomain("http://media.example/media/",
                            "http://media.example/media/");

            IMService.getInstance().getSyncService().registerSyncEventListener();

            TraceLogger.logInfo("[TAG] IMEngine", "IM init");
            // Set last, after every setup step above has returned without throwing.
            mInitialized = true;
        }

    }

    private static void verify() {

        if (!mInitialized) {
            throw new RuntimeException("please call IMEngine.launch method first");
        }
    }

    /**
     * Sets the executor used by the SDK.
     * @param executor
     */
    public static void setThreadPool(Executor executor) {
        // There is no launch check here; the executor goes straight to IMService's context.
        IMService.getInstance().getIMContext().setExecutor(executor);
    }

    /**
     * Sets the server environment.
     * @param env
     */
    public static void setEnvironment(WKConstants.Environment env) {
        WKManager.setEnvironment(env);
    }

    /**
     * default value is false
     * @param isAvaible
     */
    public static void setUserAvailable(boolean isAvaible) {
        IMConstants.USER_AVAILABLE = isAvaible;
    }

    /**
     * register IMListener
     * @param listener
     */
    public static void registerListener(IMListener listener) {
        // Like unregisterListener, this forwards to IMService's event poster without checking
        // whether launch has run.
        IMService.getInstance().getEventPoster().addListener(listener);
    }

    /**
     * unregister IMListener
     * @param listener
     */
    public static void unregisterListener(IMListener listener) {
        IMService.getInstance().getEventPoster().removeListener(listener);
    }

}
