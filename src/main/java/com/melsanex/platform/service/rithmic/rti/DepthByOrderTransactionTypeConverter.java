/*
 * Turns stored integers into depth-by-order transaction types for a protobuf int list adapter, so
 * a repeated enum field reads as enum values.
 */
package com.melsanex.platform.service.rithmic.rti;

import com.google.protobuf.Internal;

class DepthByOrderTransactionTypeConverter implements Internal.IntListAdapter.IntConverter<DepthByOrderOuterClass.DepthByOrder.TransactionType> {

    public DepthByOrderOuterClass.DepthByOrder.TransactionType convert(int value) {
        DepthByOrderOuterClass.DepthByOrder.TransactionType result =
            DepthByOrderOuterClass.DepthByOrder.TransactionType.forNumber(value);
        // Unknown numbers yield BUY, not null.
        return result == null ? DepthByOrderOuterClass.DepthByOrder.TransactionType.BUY : result;
    }
}
