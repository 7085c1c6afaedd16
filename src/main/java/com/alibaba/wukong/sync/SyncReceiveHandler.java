/*
 * Base for receivers of one sync data type. Each constructor records the numeric type and the
 * model Type that payloads are cast to, then registers the handler with SyncService. A later
 * handler for the same type replaces an earlier one.
 */
package com.alibaba.wukong.sync;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class SyncReceiveHandler<T> {

    private Type mType;
    private int mDataType;

    @SuppressWarnings("unchecked")
    public SyncReceiveHandler(int dataType) {
        // T is read from the direct superclass, so this constructor needs a subclass that names a
        // concrete type argument. Otherwise the ParameterizedType cast fails.
        Type superType = getClass().getGenericSuperclass();
        ParameterizedType pt = (ParameterizedType)superType;
        mType = pt.getActualTypeArguments()[0];
        mDataType = dataType;
        SyncService.registerHandler((SyncReceiveHandler<Object>)this);
    }

    public SyncReceiveHandler(int dataType, Class<T> type) {
        mType = type;
        mDataType = dataType;
        SyncService.registerHandler((SyncReceiveHandler<Object>)this);
    }

    public int getType() {
        return mDataType;
    }

    public Type getModelType() {
        return mType;
    }

    /**
     * True makes SyncService run onReceived on the ImContext executor; overriding with false runs
     * it on the calling thread.
     */
    public boolean needAsyncProcess() {
        return true;
    }

    public abstract void onReceived(List<T> list);

}
