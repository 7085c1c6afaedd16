// Stand-in for com.alibaba.mtl.appmonitor.model.DimensionValueSet (analytics service, not served): used only as a type.
package com.alibaba.mtl.appmonitor.model;

public class DimensionValueSet {
}
