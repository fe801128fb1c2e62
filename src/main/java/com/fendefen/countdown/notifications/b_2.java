/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.fendefen.countdown.notifications;

public abstract class b_2 {}
