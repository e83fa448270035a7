/*
 * Groups functional interfaces for callbacks that return a value. Here the number after the
 * underscore counts the type parameters, including TResult, so each _n takes n minus one
 * arguments: _1 takes none and _16 takes fifteen. This is one less than the matching Action
 * interface, where _2 takes two arguments but Func._2 takes one. Each interface has exactly one
 * abstract method, named $, so a lambda with the right number of parameters and a returned value
 * fits it.
 */
package com.belrilia.javaext.delegate;

public class Func {

    /**
     * Takes no arguments and returns a T, so () -> value fits it. Its single type parameter is the
     * result type, not an argument type.
     */
    public interface _1<T> {
        T $();
    }

    /**
     * One argument of type T1 produces a TResult; the last type parameter is always the result
     * type.
     */
    public interface _2<T1, TResult> {
        TResult $(T1 arg1);
    }

    public interface _3<T1, T2, TResult> {
        TResult $(T1 arg1, T2 arg2);
    }

    public interface _4<T1, T2, T3, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3);
    }

    public interface _5<T1, T2, T3, T4, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4);
    }

    public interface _6<T1, T2, T3, T4, T5, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface _7<T1, T2, T3, T4, T5, T6, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6);
    }

    public interface _8<T1, T2, T3, T4, T5, T6, T7, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7);
    }

    public interface _9<T1, T2, T3, T4, T5, T6, T7, T8, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8);
    }

    public interface _10<T1, T2, T3, T4, T5, T6, T7,T8,T9, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9);
    }

    public interface _11<T1, T2, T3, T4, T5, T6, T7,T8,T9,T10, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10);
    }

    public interface _12<T1, T2, T3, T4, T5, T6, T7,T8,T9,T10,T11, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11);
    }

    public interface _13<T1, T2, T3, T4, T5, T6, T7,T8,T9,T10,T11,T12, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12);
    }

    public interface _14<T1, T2, T3, T4, T5, T6, T7,T8,T9,T10,T11,T12,T13, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13);
    }

    public interface _15<T1, T2, T3, T4, T5, T6, T7,T8,T9,T10,T11,T12,T13,T14, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13, T14 arg14);
    }

    /**
     * Largest arity here: fifteen arguments. A function that needs more inputs must bundle them
     * into one object.
     */
    public interface _16<T1, T2, T3, T4, T5, T6, T7,T8,T9,T10,T11,T12,T13,T14,T15, TResult> {
        TResult $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13, T14 arg14, T15 arg15);
    }

}
