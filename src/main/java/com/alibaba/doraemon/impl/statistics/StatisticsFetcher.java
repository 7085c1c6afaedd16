/*
 * Supplies a DoraemonStatistics built from the Context given to init; getArtifact returns null
 * until init has run and then the same instance each time.
 */
package com.alibaba.doraemon.impl.statistics;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.DoraemonStatistics;

public class StatisticsFetcher implements ArtifactFetcher {
    private DoraemonStatistics statistics;

    @Override
    public Object getArtifact() {
        return statistics;
    }

    @Override
    public void init(Context context) {
        statistics = new DoraemonStatistics(context);
    }
}
