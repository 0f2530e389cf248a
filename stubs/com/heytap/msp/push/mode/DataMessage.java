// Stand-in for the OPPO (HeyTap) push SDK's DataMessage: a data message's dataExtra string.
package com.heytap.msp.push.mode;

/**
 * Only dataExtra here; the SDK's DataMessage also carries a title, content and other fields.
 */
public class DataMessage {
    private final String dataExtra;

    public DataMessage(String dataExtra) {
        this.dataExtra = dataExtra;
    }

    public String getDataExtra() { return dataExtra; }
}
