package com.fenvabex.librarytradplus;

import android.text.TextUtils;

/**
 * 验证工具
 */
public class Validator {
    /**
     * 判断id值合法性
     * @param id 传入的id
     * @return 是否合法
     */
    public static boolean idIsValid(String id){
        // Rejects null, empty, and the literal strings "****" and "null".
        return !TextUtils.isEmpty(id)&&!TextUtils.equals("****",id)&&!TextUtils.equals("null",id);
    }
}
