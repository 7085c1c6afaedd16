// Stand-in for com.laiwang.idl.Marshal (IM connection library, not served): a model the codec fills field by field.
package com.laiwang.idl;

public interface Marshal {
    void decode(int fieldId, Object value);
}
