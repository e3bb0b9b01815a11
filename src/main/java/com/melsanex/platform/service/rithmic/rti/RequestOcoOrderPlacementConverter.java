/*
 * Maps integers held in a protobuf int list to OCO order request placement values as the adapter
 * returns each element.
 */
package com.melsanex.platform.service.rithmic.rti;

import com.google.protobuf.Internal;

class RequestOcoOrderPlacementConverter implements Internal.IntListAdapter.IntConverter<RequestOcoOrder.RequestOCOOrder.OrderPlacement> {

    public RequestOcoOrder.RequestOCOOrder.OrderPlacement convert(int value) {
        RequestOcoOrder.RequestOCOOrder.OrderPlacement result =
            RequestOcoOrder.RequestOCOOrder.OrderPlacement.forNumber(value);
        // Unrecognized numbers default to MANUAL.
        return result == null ? RequestOcoOrder.RequestOCOOrder.OrderPlacement.MANUAL : result;
    }
}
