/*
 * Groups functional interfaces for callbacks that take zero to sixteen arguments and return
 * nothing. The number after the underscore equals the argument count, so _0 takes none and _16
 * takes sixteen. Each interface has exactly one abstract method, named $, so any lambda or method
 * reference with the matching number of parameters can stand in for it. Async.await builds on _1:
 * it hands the caller's _1<_1<T>> an inner _1<T> that completes a future.
 */
package com.belrilia.javaext.delegate;

public class Action {

    /**
     * Takes no arguments and returns nothing, so a lambda of the form () -> { ... } fits it.
     */
    public interface _0 {
        void $();
    }

    /**
     * In Async.await this shape appears twice: the outer callback receives an inner _1<T>, and
     * calling that inner $ with a value completes the awaited future with it.
     */
    public interface _1<T> {
        void $(T arg1);
    }

    public interface _2<T1,T2> {
        void $(T1 arg1, T2 arg2);
    }

    public interface _3<T1,T2,T3> {
        void $(T1 arg1, T2 arg2, T3 arg3);
    }

    public interface _4<T1,T2,T3,T4> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4);
    }

    public interface _5<T1,T2,T3,T4,T5> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface _6<T1,T2,T3,T4,T5,T6> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6);
    }

    public interface _7<T1,T2,T3,T4,T5,T6,T7> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7);
    }

    public interface _8<T1,T2,T3,T4,T5,T6,T7,T8> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8);
    }

    public interface _9<T1,T2,T3,T4,T5,T6,T7,T8,T9> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9);
    }

    public interface _10<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10);
    }

    public interface _11<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11);
    }

    public interface _12<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12);
    }

    public interface _13<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13);
    }

    public interface _14<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13, T14 arg14);
    }

    public interface _15<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,T15> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13, T14 arg14, T15 arg15);
    }

    /**
     * Largest arity here. A callback that needs more than sixteen values has no matching interface
     * and must bundle them into one object.
     */
    public interface _16<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,T15,T16> {
        void $(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8, T9 arg9, T10 arg10, T11 arg11, T12 arg12, T13 arg13, T14 arg14, T15 arg15, T16 arg16);
    }

}
