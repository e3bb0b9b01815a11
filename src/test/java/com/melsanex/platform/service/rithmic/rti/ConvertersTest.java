/*
 * Checks that each converter turns the wire number 2 into its enum constant, and any number it
 * does not know, such as 99, into one fixed default constant.
 */
package com.melsanex.platform.service.rithmic.rti;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Internal.IntListAdapter.IntConverter;
import com.melsanex.platform.service.rithmic.rti.DepthByOrderOuterClass.DepthByOrder;
import com.melsanex.platform.service.rithmic.rti.RequestOcoOrder.RequestOCOOrder;
import org.junit.jupiter.api.Test;

class ConvertersTest {

    /**
     * 99 lies outside every enum's known numbers, so the result must equal the fallback.
     */
    private static <E> void check(IntConverter<E> converter, E knownAt2, E fallback) {
        assertEquals(knownAt2, converter.convert(2));
        assertEquals(fallback, converter.convert(99));
    }

    @Test
    void knownNumberGivesItsConstantAndUnknownGivesTheDefault() {
        // For example, the depth-by-order transaction type maps 2 to SELL and unknown numbers to
        // BUY.
        check(new DepthByOrderTransactionTypeConverter(), DepthByOrder.TransactionType.SELL, DepthByOrder.TransactionType.BUY);
        check(new DepthByOrderUpdateTypeConverter(), DepthByOrder.UpdateType.DELETE, DepthByOrder.UpdateType.NEW);
        check(new RequestOcoDurationConverter(), RequestOCOOrder.Duration.GTC, RequestOCOOrder.Duration.DAY);
        check(new RequestOcoOrderPlacementConverter(), RequestOCOOrder.OrderPlacement.AUTO, RequestOCOOrder.OrderPlacement.MANUAL);
        check(new RequestOcoPriceTypeConverter(), RequestOCOOrder.PriceType.MARKET, RequestOCOOrder.PriceType.LIMIT);
        check(new RequestOcoTransactionTypeConverter(), RequestOCOOrder.TransactionType.SELL, RequestOCOOrder.TransactionType.BUY);
    }
}
