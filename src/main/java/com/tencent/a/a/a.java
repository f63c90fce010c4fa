/*
 * Declares an empty public class with no fields or methods.
 */
package com.tencent.a.a;

public class a {
}
