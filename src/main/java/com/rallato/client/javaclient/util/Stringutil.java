/*
 * Computes the UTF-8 byte length of a string from its chars, without encoding it.
 */
package com.rallato.client.javaclient.util;

public class Stringutil {

    public static int lengthAsUtf8(final String string) {
        if(string == null || string.length() == 0){
            return 0;
        }
        //将所有非ASCII字符都换算成utf-8格式的2个字节，大于0800的字符换算成utf-8格式的3个字节，代理对(utf-8格式的4个字节)每个字符换算成2个字节
        int count = string.length();
        for(int i = count - 1;i >= 0; i --){
          char c = string.charAt(i);
          if(c  >= 0x80){
			  // "aé中" has length 3; é adds 1 and 中 adds 2, giving 6. Each surrogate char adds 1,
			  // so a pair counts 4.
			  count += c  >= 0x800 && !Character.isSurrogate(c) ? 2 : 1;
          }
        }
        return count;
    }
}
