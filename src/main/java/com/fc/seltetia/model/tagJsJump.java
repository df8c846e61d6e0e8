/*
 * Pairs an int type with a tagJsAction payload, which can nest further.
 */
package com.fc.seltetia.model;

/**
 * js跳转对象
 */
public class tagJsJump {
    public int type;
    public tagJsAction data;
}
