package com.alibaba.wukong.im;

/**
 * Handle of an audio message whose file is still being recorded while it uploads.
 */
public interface AudioStreamController {
}
