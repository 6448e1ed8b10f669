/*
 * Serializable holder for one purchase result: the purchase data and signature strings plus the
 * request and result codes. Its fields and accessors are reachable only from its own package.
 */
package com.zensavio.gpublib;

import java.io.Serializable;

public class AppRequestedData implements Serializable {
    /**
     * Fixed, so serialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    String purchaseData;
    String dataSignature;
    int requestCode;
    int resultCode;

    String getDataSignature() {
        return dataSignature;
    }

    String getPurchaseData() {
        return purchaseData;
    }

    int getRequestCode() {
        return requestCode;
    }

    int getResultCode() {
        return resultCode;
    }

    void setDataSignature(String dataSignature) {
        this.dataSignature = dataSignature;
    }

    void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
