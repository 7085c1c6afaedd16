/*
 * Marker interface with no methods.
 */
package com.alibaba.wukong.im;

public interface TraceMarker {

}
