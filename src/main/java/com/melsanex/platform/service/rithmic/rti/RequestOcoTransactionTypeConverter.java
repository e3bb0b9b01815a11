/*
 * Lets a protobuf int list adapter present stored integers as OCO order request transaction types.
 */
package com.melsanex.platform.service.rithmic.rti;

import com.google.protobuf.Internal;

class RequestOcoTransactionTypeConverter implements Internal.IntListAdapter.IntConverter<RequestOcoOrder.RequestOCOOrder.TransactionType> {

    public RequestOcoOrder.RequestOCOOrder.TransactionType convert(int value) {
        RequestOcoOrder.RequestOCOOrder.TransactionType result =
            RequestOcoOrder.RequestOCOOrder.TransactionType.forNumber(value);
        // forNumber returns null for unknown numbers, which read as BUY instead.
        return result == null ? RequestOcoOrder.RequestOCOOrder.TransactionType.BUY : result;
    }
}
