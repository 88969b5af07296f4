/*
 * Appends the result of a bid to a URL as query parameters. The constructor stores a transaction
 * state, price, outcome, delta and timeout, and appendBuilderParameters writes them in a fixed
 * order. Outcomes are encoded by overridden toString methods, which description reads.
 */
package com.elrilor.view.plugplay.networking.parameters;

import android.text.TextUtils;

import com.elrilor.view.plugplay.utils.helpers.Utils;

public class BidOutcomeParameterBuilder extends ParameterBuilder {

    /**
     * Query parameter keys; the values come from the fields set in the constructor.
     */
    private String transactionState = "ts";
    private String bidResult = "br";
    private String bidPrice = "bp";
    private String bidDelta = "bd";
    private String bidTimeout = "bt";

    public enum BidOutcomeResult {
        /**
         * toString is overridden per constant, so the short code differs from name(); description
         * depends on toString, not on the constant name.
         */
        PriceDetermined {
            @Override
            public String toString() {
                return "p";
            }
        },
        NoFill {
            @Override
            public String toString() {
                return "0";
            }
        },
        Timeout {
            @Override
            public String toString() {
                return "t";
            }
        }
    }

    /**
     * All five values are fixed at construction and are not changed afterwards in this class.
     */
    public BidOutcomeParameterBuilder(String ts, String price,
                                      BidOutcomeResult result, long delta, int timeout) {
        super();
        this.ts = ts;
        this.price = price;
        this.result = result;
        this.delta = delta;
        this.timeout = timeout;
    }

    private String ts;
    private String price;
    private BidOutcomeResult result;
    private long delta;
    private int timeout;

    public static String description(
            BidOutcomeResult bidOutcomeResult) {
        String res = null;
        // A null outcome yields null, which is then passed as the br value.
        if (bidOutcomeResult != null) {
            switch (bidOutcomeResult) {
                case PriceDetermined:
                    res = BidOutcomeResult.PriceDetermined.toString();
                    break;

                case NoFill:
                    res = BidOutcomeResult.NoFill.toString();
                    break;

                case Timeout:
                    res = BidOutcomeResult.Timeout.toString();
                    break;

                default:
                    break;
            }
        }
        return res;
    }

    @Override
    public String appendBuilderParameters(String url) {
        String ret = url;

        // The ts parameter is skipped when null or empty, for example an empty string adds
        // nothing, while the other four keys are always appended.
        if (TextUtils.isEmpty(ts) == false) {
            ret = Utils.appendQueryStringParameter(ret, transactionState, ts);
        }
        ret = Utils.appendQueryStringParameter(ret, bidResult,
                description(result));
        ret = Utils.appendQueryStringParameter(ret, bidPrice, price);
        // Numbers are written as decimal text, for example a delta of 250 becomes "250" and a
        // timeout of 0 becomes "0".
        ret = Utils.appendQueryStringParameter(ret, bidDelta,
                String.valueOf(delta));
        ret = Utils.appendQueryStringParameter(ret, bidTimeout,
                String.valueOf(timeout));
        return ret;

    }
}
