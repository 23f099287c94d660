/* Stand-in for vivo's push SDK (see PushClient): the failure of its initialisation. */
package com.vivo.push.util;

public class VivoPushException extends Exception {
}
