/*
 * Keeps one static dependency graph built from IMModule; get returns null until init has run, and
 * later init calls do nothing.
 */
package com.alibaba.wukong.im;

import android.content.Context;

import com.alibaba.wukong.im.context.IMModule;

import dagger.ObjectGraph;

public class ObjectGraphHolder {

    private static ObjectGraph graph;
    private static boolean initialized = false;

    public static void init(Context context) {
        if (!initialized) {
            graph = ObjectGraph.create(new IMModule(context));
            graph.injectStatics();
            initialized = true;
        }
    }

    public static <T> T get(Class<T> clz) {
        if (graph != null) {
            return graph.get(clz);
        }
        return null;
    }

}
