/*
 * Empty final class; it declares no members and has no behaviour.
 */
package com.zalnera.waiyutu.andserver.plugin.generator;

public final class RegisterPlaceholder {
}
