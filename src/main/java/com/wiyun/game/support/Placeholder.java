/*
 * Declares an empty interface; implementing it adds no methods or fields.
 */
package com.wiyun.game.support;

public interface Placeholder {
}
