/*
 * Exposes a cloud setting as a module name, key, value and effect scope, with EffectScopeType
 * translating between the scope enum and its int code.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;

public interface CloudSetting extends Serializable {

    public enum EffectScopeType {
        UNKNOWN(-1),ALL(0),CLIENT(1),SERVER(2);
        private int value;
        private EffectScopeType(int value) {
            this.value = value;
        }
        public int toValue(){
            return value;
        }
        /**
         * Scans values() in order and returns the first constant whose code matches. For example,
         * 2 gives SERVER, while 5 or any other unlisted number gives UNKNOWN, which itself carries
         * -1.
         */
        public static EffectScopeType fromValue(int value){
            for (EffectScopeType status : EffectScopeType.values()) {
                if (status.toValue() == value) {
                    return status;
                }
            }
            return UNKNOWN; // default value
        }
    }
	/**
	 * moduleName
	 * @return
	 */
	public String getModuleName();
	/**
	 * keyname
	 * @return
	 */
	public String getKey();
	/**
	 * 配置的setting
	 * @return
	 */
	public String getValue();
	
	/**
	 * 生效的范围
	 * @return
	 */
    public EffectScopeType getEffectScope();
    
}
