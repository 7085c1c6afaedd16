package com.alibaba.doraemon.statistics;

import android.app.Application;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

/**
 * Statistics channel, looked up with the key STATISTICS_ARTIFACT. The type codes below fall into
 * ranges: page events 1 to 3 and 0x100, clicks 0x201 and 0x202, user account events 0x301 to
 * 0x303, and custom events 0x6000.
 */
public interface Statistics {

    /**
     * statistics 通道对象的Key，可用于doraemon.getArtifact(key)
     * sample: 
     * doraemon.getArtifact(Statistics.STATISTICS_ARTIFACT);
     */
    String STATISTICS_ARTIFACT = "STATISTICS";

    /**
     * 页面切换性能统计
     */
    int PAGE_SWITCH_PERF_STATISTICS = 1;

    /**
     * 进入页面
     */
    int PAGE_ENTER_STATISTICS = 2;

    /**
     * 离开页面
     */
    int PAGE_LEAVE_STATISTICS = 3;

    /**
     * 页面路径
     */
    int PAGE_PATH_STATISTICS = 0x100;

    /**
     * 按钮点击，滑动等事件
     */
    int CLICK_CTRL_STATISTICS = 0x201;

    /**
     * item点击
     */
    int CLICK_ITEM_STATISTICS = 0x202;

    /**
     * 登录
     */
    int USER_LOGIN_STATISTICS = 0x301;
    
    /**
     * 注册
     */
    int USER_REGISTER_STATISTICS = 0x302;
    
    /**
     * 登录失败
     */
    int USER_LOGIN_FAIL_STATISTICS = 0x303;
    
    /**
     * 用户自定义统计
     */
    int CUSTOM_STATISTIC = 0x6000;

    // /////////////////////////////////////////////////////////////////

    void setUid(String id);

    String getUid();

    void initTBS(Application application, String appKey, boolean debug, String ttid, String version);

    /**
     * type is one of the codes declared above. values is varargs, so it can be called with no
     * extra values at all.
     */
    void recordStatistics(int type, String name, String... values);

    void uploadStatistics();

    void uninitTBS();

    /**
     * Matched with endDurationStatistics by passing the same module, monitorPoint and arg.
     */
    void startDurationStatistics(String module, String monitorPoint, String arg);

    void endDurationStatistics(String module, String monitorPoint, String arg);

    /**
     * Matched with endOffLineDurationStatistics or removeOffLineDurationStatistics by passing the
     * same arg.
     */
    void startOffLineDurationStatistics(String arg);

    void endOffLineDurationStatistics(String arg);

    void startOffLineSubDurationStatistics(String arg, String argProgress);

    /**
     * Array overload of the single-arg form. Every entry in arg shares the one argProgress.
     */
    void startOffLineSubDurationStatistics(String[] arg, String argProgress);

    void endOffLineSubDurationStatistics(String arg, String argProgress);

    /**
     * Array overload of the single-arg form. It must be given the same arg entries and argProgress
     * as the matching start call.
     */
    void endOffLineSubDurationStatistics(String[] arg, String argProgress);

    void removeOffLineDurationStatistics(String arg);

    /**
     * Listener is added here and taken off with removeStatisticsListener, using the same instance.
     */
    void addStatisticsListener(StatisticsListener listener);

    void removeStatisticsListener(StatisticsListener listener);

    /**
     * 注册事件 (模块, 监控点, 统计度量集合)
     *
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param measureSet   统计度量集合
     */
    void register(String module, String monitorPoint, MeasureSet measureSet);

    /**
     * (模块, 监控点, 统计度量集合, 维度集合)
     *
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param measureSet   统计度量集合
     * @param dimensionSet 维度集合
     */
    void register(String module, String monitorPoint, MeasureSet measureSet, DimensionSet dimensionSet);

    /**
     * (模块, 监控点, 维度值集, 度量值及统计数据)
     *
     * @param module          模块名称
     * @param monitorPoint    监控点名称
     * @param dimensionValues 维度值集
     * @param measureValues   度量值集
     */
    void commit(String module, String monitorPoint,
                DimensionValueSet dimensionValues, MeasureValueSet measureValues);

    /**
     * 非 Crash 类错误统计
     * (模块, 监控点, 失败原因, 度量值及统计数据)
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param code       失败码
     * @param msg          失败信息
     */
    void commitRateFail(String module, String monitorPoint, String code, String msg);

     /**
     * 非 Crash 类错误统计
     * (模块, 监控点, 失败原因, 度量值及统计数据)
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param code          失败码
     * @param msg          失败信息
     * @param tipsMsg          失败提示信息
     */
    void commitRateFail(String module, String monitorPoint, String code, String msg, String tipsMsg);
    
    /**
     * (模块, 监控点, 度量值及统计数据)
     *
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param measureValue 度量值
     */
    void commit(String module, String monitorPoint, double measureValue);

    /**
     * (模块, 监控点, 维度值集, 度量值及统计数据)
     *
     * @param module          模块名称
     * @param monitorPoint    监控点名称
     * @param dimensionValues 维度值集
     * @param measureValue    度量值
     */
    void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, double measureValue);

    /**
     * 功能成功率、调用率
     * 
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     */
    void commitRateSuccess(String module, String monitorPoint);

    /**
     * 功能成功率、调用率
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param args 参数
     */
    void commitRateSuccess(String module, String monitorPoint, String args);
    
    /**
     * 
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param title 描述
     * @param value 记录计数的具体值
     */
    void commitWarnEvent(String module, String monitorPoint, String title, double value);
    
    /**
     * 
     * @param module       模块名称
     * @param monitorPoint 监控点名称
     * @param title 描述
     * @param value 记录计数的具体值
     * @param argsList
     */
    void commitWarnEvent(String module, String monitorPoint, String title, double value, String[] argsList);
    
    /**
     * 记录主事件
     * @param module
     * @param monitorPoint
     * @param value
     */
    void commitCountEvent(String module, String monitorPoint, double value);
    
    /**
     * 记录主事件
     * @param module
     * @param monitorPoint
     * @param args
     * @param value
     */
    void commitCountEvent(String module, String monitorPoint, String args, double value);
}
