/*
 * Declares an empty class with no members.
 */
package com.vellavel.abcbacore.business;

public class Utils {
}
