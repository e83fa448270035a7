/*
 * Single-method callback that receives an untyped argument array from its caller.
 */
package com.alrivik.utils;

public interface IAction {
    void action(Object[] params);
}
