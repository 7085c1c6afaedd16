/*
 * Holds process-wide IM state derived from the current login: the database name, whether auth is
 * valid, a low-storage flag and the executor for background work. The database name is built
 * lazily from the auth info. Refreshing it also starts or stops SyncEngine and schedules a
 * database repair check. A storage-low broadcast sets lowStorage after a background check.
 * checkStorageFull later either posts a STORAGE_FULL status or clears the flag, depending on free
 * space.
 */
package com.alibaba.wukong.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.sync.SyncEngine;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ImContext {

    protected Context context;
    private Executor executor = new WkExecutor();
    private String dbName;
    /**
     * Starts true and changes only in refreshDbName, which isAuthValid reaches through getDbName
     * on first use.
     */
    private boolean authValid = true;
    private boolean lowStorage = false;
    private AuthService authService;

    @Inject
    public ImContext(@Named("wukongim") Context context, AuthService authService) {
        this.context = context;
        this.authService = authService;

        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        this.context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            // The broadcast alone does not set the flag. It is set only when 50
                            // MiB or less is available, checked on the executor rather than in the
                            // receiver.
                            if (StorageUtils.getAvailableStorage() <= 50 * 1024 * 1024) {
                                lowStorage = true;
                                TraceLogger.logInfo("[TAG] Disk space", "[IM] low space");
                            }
                        }
                    });
                }
            }
        }, filter);
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * A null executor is ignored. A new one is also handed to SyncEngine, so both use the same
     * pool.
     */
    public void setExecutor(Executor executor) {
        if (executor != null) {
            this.executor = executor;
            SyncEngine.setThreadPool(executor);
        }
    }

    public String getDbName() {
        // The name is computed only on first use; after that the cached value is returned until
        // refreshDbName is called again.
        return dbName != null ? dbName : refreshDbName();
    }

    public synchronized String refreshDbName() {
        AuthInfo authInfo = authService.latestAuthInfo();
        // A null auth info or an openId of 0 is treated as logged out, giving "logout.db" and
        // authValid false.
        if (authInfo != null && authInfo.getOpenId() != 0) {
            authValid = true;
            // The uid has the form openId@domain, for example "42@x". The file name is Utils.md5
            // of that string plus ".db", so each account maps to its own file.
            String uid = authInfo.getOpenId() + "@" + authInfo.getDomain();
            dbName = Utils.md5(uid) + ".db";
            SyncEngine.start(uid);
        } else {
            // clear environment when logout
            SyncEngine.stop();

            authValid = false;
            dbName = "logout.db";
        }
        // The repair runs asynchronously, so the name is returned before the database has been
        // checked. The task reads the dbName field when it runs.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                DbRepair.repairDatabase(context, dbName);
            }
        });
        return dbName;
    }

    public boolean isAuthValid() {
        getDbName();
        return authValid;
    }

    public long getUid() {
        AuthInfo authInfo = authService.latestAuthInfo();
        return authInfo == null ? 0 : authInfo.getOpenId();
    }

    public String getNickname() {
        AuthInfo authInfo = authService.latestAuthInfo();
        return authInfo == null ? null : authInfo.getNickname();
    }

    public boolean isLogin() {
        return authService.isLogin();
    }

    public String getDomain() {
        AuthInfo authInfo = authService.latestAuthInfo();
        return authInfo == null ? null : authInfo.getDomain();
    }

    public boolean checkStorageFull() {
        if (lowStorage) {
            long disk = StorageUtils.getAvailableStorage();
            // Full means 2 MiB or less. Between 2 MiB and 50 MiB the flag stays set and false is
            // returned. Above 50 MiB the flag clears.
            if (disk <= 2048 * 1024) {
                IMStatus status = new IMStatus();
                status.mStatus = IMStatus.StatusType.STORAGE_FULL;
                IMService.getInstance().getEventPoster().onStatusChanged(status);
                TraceLogger.logError("[TAG] Disk space", "[IM] space full");
                return true;
            } else if (disk > 50 * 1024 * 1024) {
                lowStorage = false;
            }
        }
        return false;
    }

}
