/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here). A finished order as vivo reports it.
 */
package com.vivo.unionsdk.open;

public class OrderResultInfo {
    private final String cpOrderNumber, transNo, productPrice;

    public OrderResultInfo(String cpOrderNumber, String transNo, String productPrice) {
        this.cpOrderNumber = cpOrderNumber;
        this.transNo = transNo;
        this.productPrice = productPrice;
    }

    public String getCpOrderNumber() { return cpOrderNumber; }
    public String getTransNo() { return transNo; }
    public String getProductPrice() { return productPrice; }

    @Override
    public String toString() {
        return "OrderResultInfo{" + cpOrderNumber + ", " + transNo + ", " + productPrice + "}";
    }
}
