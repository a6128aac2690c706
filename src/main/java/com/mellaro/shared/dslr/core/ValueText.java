/*
 * Pairs a value with display text, and equality compares only the values through value.equals, so
 * text is ignored and an argument whose value is null throws NullPointerException.
 */
package com.mellaro.shared.dslr.core;

//定义一个值和文本的数据类型
public class ValueText {

    public Object value;
    public String text;

    public ValueText(Object value, String text){
        this.value = value;
        this.text = text;
    }

    public boolean equals(ValueText obj){
        return obj.value.equals(value);
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof ValueText){
            return equals((ValueText)obj);
        }
        return false;
    }
}
