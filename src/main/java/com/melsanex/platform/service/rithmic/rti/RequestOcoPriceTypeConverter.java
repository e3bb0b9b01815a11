/*
 * Converts integers from a protobuf int list into OCO order request price types on each adapter
 * read.
 */
package com.melsanex.platform.service.rithmic.rti;

import com.google.protobuf.Internal;

class RequestOcoPriceTypeConverter implements Internal.IntListAdapter.IntConverter<RequestOcoOrder.RequestOCOOrder.PriceType> {

    public RequestOcoOrder.RequestOCOOrder.PriceType convert(int value) {
        RequestOcoOrder.RequestOCOOrder.PriceType result =
            RequestOcoOrder.RequestOCOOrder.PriceType.forNumber(value);
        // Numbers with no matching constant read as LIMIT.
        return result == null ? RequestOcoOrder.RequestOCOOrder.PriceType.LIMIT : result;
    }
}
