/*
 * Maps an install result code to a coarser result: 3 or 4 give -2, 5 or 6 give 0, and every other
 * value gives -1.
 */
package com.telmemex.assistant.mobile.market.core;

public class ResultCodeMapper {

    public static int toResultCode(int installResultCode) {
        int resultCode = -1;
        switch (installResultCode) {
            case 3:
            case 4:
                resultCode = -2;
                break;
            case 5:
            case 6:
                resultCode = 0;
                break;
            default:
                break;
        }
        return resultCode;
    }


}
