/*
 * Stand-in for the MobFox ad SDK, which cannot be had here: the error a failed banner request reports.
 */
package com.mobfox.sdk;

public class RequestException extends Exception {
}
