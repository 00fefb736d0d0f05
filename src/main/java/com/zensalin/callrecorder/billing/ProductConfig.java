/*
 * Holds a package name and the ids compared with a purchase's order id before consumption.
 */
package com.zensalin.callrecorder.billing;

import java.util.ArrayList;
import java.util.List;

public class ProductConfig {
    public String packageName = "com.bigd.callrecorderlite";
    public List<String> skus = new ArrayList<String>();
}
