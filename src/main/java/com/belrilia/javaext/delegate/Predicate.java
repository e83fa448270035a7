/*
 * A single-argument boolean test that a lambda can implement.
 */
package com.belrilia.javaext.delegate;

public interface Predicate<T> {
    boolean $(T arg1);
}
