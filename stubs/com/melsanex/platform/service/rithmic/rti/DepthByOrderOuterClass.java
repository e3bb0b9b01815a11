// Stand-in for the broker protocol's generated message classes (DepthByOrder): only the nested
// enums, constants and forNumber that the rti converters call.
package com.melsanex.platform.service.rithmic.rti;

public final class DepthByOrderOuterClass {

    /**
     * Unlike protobuf-generated code, this has no message fields or parser, and its enums lack
     * getNumber.
     */
    public static final class DepthByOrder {

        public enum TransactionType {
            BUY, SELL;

            public static TransactionType forNumber(int value) {
                return switch (value) {
                    case 1 -> BUY;
                    case 2 -> SELL;
                    default -> null;
                };
            }
        }

        public enum UpdateType {
            NEW, DELETE;

            public static UpdateType forNumber(int value) {
                return switch (value) {
                    case 1 -> NEW;
                    case 2 -> DELETE;
                    default -> null;
                };
            }
        }
    }
}
