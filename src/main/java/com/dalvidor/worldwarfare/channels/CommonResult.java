/*
 * Holds a store call's numeric code and message; a code of 0 means success, and Gson sends both
 * fields to Unity as retCode and message.
 */
package com.dalvidor.worldwarfare.channels;

public class CommonResult {
    protected int retCode;
    protected String message;
    public CommonResult(){
    }

    public CommonResult(int retCode,String message){
        this.retCode = retCode;
        this.message = message;
    }

    public int GetRetCode(){
        return retCode;
    }

    public String GetMessage(){
        return message;
    }

    public boolean IsSuccess(){
        return retCode == 0;
    }
}
