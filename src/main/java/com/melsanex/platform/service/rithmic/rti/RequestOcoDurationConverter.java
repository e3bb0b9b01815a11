/*
 * Gives a protobuf int list adapter its mapping from stored integers to OCO order request
 * durations.
 */
package com.melsanex.platform.service.rithmic.rti;

import com.google.protobuf.Internal;

class RequestOcoDurationConverter implements Internal.IntListAdapter.IntConverter<RequestOcoOrder.RequestOCOOrder.Duration> {

    public RequestOcoOrder.RequestOCOOrder.Duration convert(int value) {
        RequestOcoOrder.RequestOCOOrder.Duration result =
            RequestOcoOrder.RequestOCOOrder.Duration.forNumber(value);
        // A number with no matching constant becomes DAY.
        return result == null ? RequestOcoOrder.RequestOCOOrder.Duration.DAY : result;
    }
}
