// Stand-in for the billing service's helper library (in-app billing Purchase): one owned item.
package com.android.vending.billing.util;

public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }

    @Override
    public String toString() { return "Purchase(" + sku + ", " + token + ")"; }
}
