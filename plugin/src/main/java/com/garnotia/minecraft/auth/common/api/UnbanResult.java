/*
 * Possible outcomes of an unban: an error, success, or one of three failure kinds.
 */
package com.garnotia.minecraft.auth.common.api;

public enum UnbanResult {
    ERROR,
    SUCCESS,
    FAILED_BANNED, FAILED_IPBANNED, FAILED_NOT_BANNED
}
