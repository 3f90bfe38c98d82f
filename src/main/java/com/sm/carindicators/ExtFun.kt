/*
 * Declares an empty class with no members or behavior.
 */
package com.sm.carindicators

class ExtFun {
}
