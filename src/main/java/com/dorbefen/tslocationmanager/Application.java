// decode hands its argument back unchanged: the strings hidden in the code are not decoded here.
package com.dorbefen.tslocationmanager;

public class Application {

    /**
     * The license test uses its result as the metadata key name it stores.
     */
    public static String decode(String value) {
        return value;
    }
}
