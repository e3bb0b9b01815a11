/*
 * Converts each integer a protobuf int list adapter reads into a depth-by-order update type.
 */
package com.melsanex.platform.service.rithmic.rti;

import com.google.protobuf.Internal;

class DepthByOrderUpdateTypeConverter implements Internal.IntListAdapter.IntConverter<DepthByOrderOuterClass.DepthByOrder.UpdateType> {

    public DepthByOrderOuterClass.DepthByOrder.UpdateType convert(int value) {
        DepthByOrderOuterClass.DepthByOrder.UpdateType result =
            DepthByOrderOuterClass.DepthByOrder.UpdateType.forNumber(value);
        // forNumber gives null for unmapped values; those read as NEW.
        return result == null ? DepthByOrderOuterClass.DepthByOrder.UpdateType.NEW : result;
    }
}
