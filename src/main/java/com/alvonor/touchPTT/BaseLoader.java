/*
 * Empty abstract class with no members; it adds nothing beyond Object.
 */
package com.alvonor.touchPTT;

public abstract class BaseLoader {
}
