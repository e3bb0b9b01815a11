// Stand-in for the broker protocol's generated message classes (RequestOCOOrder): only the nested
// enums, constants and forNumber that the rti converters call.
package com.melsanex.platform.service.rithmic.rti;

public final class RequestOcoOrder {

    public static final class RequestOCOOrder {

        public enum TransactionType {
            BUY, SELL;

            /**
             * Unlike protobuf-generated enums, these stub constants have no getNumber method, so
             * only the number-to-constant lookup through forNumber is available.
             */
            public static TransactionType forNumber(int value) {
                return switch (value) {
                    case 1 -> BUY;
                    case 2 -> SELL;
                    default -> null;
                };
            }
        }

        public enum Duration {
            DAY, GTC;

            public static Duration forNumber(int value) {
                return switch (value) {
                    case 1 -> DAY;
                    case 2 -> GTC;
                    default -> null;
                };
            }
        }

        public enum PriceType {
            LIMIT, MARKET;

            public static PriceType forNumber(int value) {
                return switch (value) {
                    case 1 -> LIMIT;
                    case 2 -> MARKET;
                    default -> null;
                };
            }
        }

        public enum OrderPlacement {
            MANUAL, AUTO;

            public static OrderPlacement forNumber(int value) {
                return switch (value) {
                    case 1 -> MANUAL;
                    case 2 -> AUTO;
                    default -> null;
                };
            }
        }
    }
}
