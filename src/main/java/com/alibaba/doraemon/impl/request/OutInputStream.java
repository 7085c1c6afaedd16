package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RequestInputStream;

public abstract class OutInputStream extends RequestInputStream {
}
