// Stand-in for Google Play billing's purchase record: the product that was bought.
package com.synotor.trivial.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
